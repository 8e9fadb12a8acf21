// Runs after Readability.js in the article's page: its value is the reader document the app
// reads ({"payload": {"document": ...}}), or null where the page holds no article.
(function () {
    var article = new Readability(document.cloneNode(true)).parse();
    if (!article) return null;
    article.url = document.location.href;
    return { payload: { document: article } };
})();
