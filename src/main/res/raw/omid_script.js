// The OM SDK service script stand-in: the OM SDK is not served, so no measurement script ships.
