// Article text page (ArticleTextWebView): lays the text into columns when iPad (multi-column) is set,
// then tells the app it has loaded; the app asks back for the width to page through the columns.
window.onload = function () {
    if (window.iPad) {
        var dst = document.getElementById(colflowdef.dstelmId + '1'), src = document.getElementById(colflowdef.srcelmId);
        dst.style.columnWidth = colflowdef.columnWidth + 'px';
        dst.style.height = (window.innerHeight - 2 * colflowdef.padding) + 'px';
        dst.className = colflowdef.columnClass;
        dst.innerHTML = src.innerHTML;
        src.innerHTML = '';
        document.getElementById(colflowdef.dstelmId).style.width = 'auto';
    }
    nativeCall('loaded');
};
