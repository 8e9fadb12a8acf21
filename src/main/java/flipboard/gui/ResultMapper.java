/*
 * Turns an upload-URL response into an UploadRequest pairing the server's URL with the local path
 * resolved against the panel's activity; a failed response throws with the server's error message,
 * ending the chain in onError.
 */
package flipboard.gui;

import flipboard.model.FlapObjectResult;

import helpers.ImageFiles;

import helpers.UploadRequest;

import io.reactivex.functions.Function;

class ResultMapper implements Function<FlapObjectResult<String>, UploadRequest> {
    final StoragePermissionMapper mapper;

    ResultMapper(StoragePermissionMapper m) {
        mapper = m;
    }

    @Override
    public UploadRequest apply(FlapObjectResult<String> result) {
        if (result.success) {
            String processedURL = ImageFiles.resolvePath(mapper.panel.activity, mapper.path);
            return new UploadRequest(result.result, processedURL);
        }
        throw new RuntimeException(result.errormessage);
    }
}
