// RSS pages (RssView): ask the app for the feed with download-xml:, which answers reloadOnlineXml(file) or
// reloadOfflineXml(file, imagesDir); an item opens with show-article:<link>, the header with latest-news:.
function loadFeed(file, max) {
    var r = new XMLHttpRequest();
    r.open('GET', file, false);
    r.send(null);
    var doc = new DOMParser().parseFromString(r.responseText, 'text/xml');
    var items = doc.getElementsByTagName('item'), h = '';
    for (var i = 0; i < items.length && i < max; i++) {
        var t = items[i].getElementsByTagName('title')[0], l = items[i].getElementsByTagName('link')[0];
        var d = items[i].getElementsByTagName('description')[0];
        h += '<li><a href="show-article:' + (l ? l.textContent : i) + '">' + (t ? t.textContent : '') + '</a>'
            + (d && max > 5 ? '<p>' + d.textContent.replace(/<[^>]*>/g, '') + '</p>' : '') + '</li>';
    }
    document.getElementById('items').innerHTML = h;
}
function showCopyright(text) { document.getElementById('copyright').textContent = text; }
window.onload = function () { location.href = 'download-xml:'; };
