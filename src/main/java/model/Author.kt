package model

/** One of the authors of an item, by name. */
class Author(val name: String?)
