// The reader mode's article extraction: finds the part of a page that holds its article (the
// element with the most paragraph text), with its title, byline and site name.
function Readability(doc) {
    this.doc = doc;
}

Readability.prototype.meta = function (names) {
    for (var i = 0; i < names.length; i++) {
        var el = this.doc.querySelector('meta[name="' + names[i] + '"], meta[property="' + names[i] + '"]');
        if (el && el.getAttribute('content')) return el.getAttribute('content').trim();
    }
    return null;
};

Readability.prototype.clean = function (root) {
    var drop = root.querySelectorAll('script, style, noscript, iframe, form, nav, aside, footer, header, button, input');
    for (var i = 0; i < drop.length; i++) drop[i].parentNode.removeChild(drop[i]);
    return root;
};

Readability.prototype.parse = function () {
    var body = this.doc.body;
    if (!body) return null;
    var best = null, bestScore = 0;
    var candidates = body.querySelectorAll('article, main, section, div');
    for (var i = 0; i < candidates.length; i++) {
        var score = 0, paragraphs = candidates[i].querySelectorAll('p');
        for (var j = 0; j < paragraphs.length; j++) score += paragraphs[j].textContent.trim().length;
        // A container counts only the text of its own paragraphs once: the innermost one that holds
        // most of them wins over its parents, which hold the same paragraphs plus the page around.
        if (score > bestScore * 1.25 || (best && best.contains(candidates[i]) && score >= bestScore * 0.8)) {
            best = candidates[i];
            bestScore = score;
        }
    }
    if (!best) {
        if (body.querySelectorAll('p').length === 0) return null;
        best = body;
    }
    var content = this.clean(best.cloneNode(true));
    var textContent = content.textContent.replace(/\s+/g, ' ').trim();
    if (textContent.length === 0) return null;
    var heading = this.doc.querySelector('h1');
    return {
        title: this.meta(['og:title']) || (heading && heading.textContent.trim()) || this.doc.title,
        byline: this.meta(['author', 'article:author']),
        siteName: this.meta(['og:site_name']),
        excerpt: this.meta(['description', 'og:description']) || textContent.substring(0, 200),
        content: content.innerHTML,
        textContent: textContent,
        length: textContent.length
    };
};
