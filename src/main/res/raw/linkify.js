(function () {
    var re = /https?:\/\/[^\s<>"']*[^\s<>"'.,;:!?)\]]/g;
    function skipped(node) {
        for (var p = node.parentNode; p; p = p.parentNode) {
            var name = p.nodeName;
            if (name === 'A' || name === 'SCRIPT' || name === 'STYLE' || name === 'TEXTAREA') {
                return true;
            }
        }
        return false;
    }
    if (!document.body) {
        return;
    }
    var walker = document.createTreeWalker(document.body, NodeFilter.SHOW_TEXT, null, false);
    var found = [];
    var node;
    while ((node = walker.nextNode())) {
        re.lastIndex = 0;
        if (re.test(node.nodeValue) && !skipped(node)) {
            found.push(node);
        }
    }
    for (var i = 0; i < found.length; i++) {
        var text = found[i].nodeValue;
        var frag = document.createDocumentFragment();
        var last = 0;
        var m;
        re.lastIndex = 0;
        while ((m = re.exec(text)) !== null) {
            if (m.index > last) {
                frag.appendChild(document.createTextNode(text.substring(last, m.index)));
            }
            var a = document.createElement('a');
            a.href = m[0];
            a.appendChild(document.createTextNode(m[0]));
            frag.appendChild(a);
            last = m.index + m[0].length;
        }
        if (last < text.length) {
            frag.appendChild(document.createTextNode(text.substring(last)));
        }
        found[i].parentNode.replaceChild(frag, found[i]);
    }
})();
