// Text view pages (ftvhtmlmain.html, popups.html): the app calls TextViewAPI / TextViewController, the pages
// answer through jwindow.call('call?cmd=...'); larger data goes back through a token that the app reads
// with TextViewAPI.getWaitingData(token).
function send(cmd, args) {
    var q = 'call?cmd=' + cmd;
    for (var k in args) q += '&' + k + '=' + encodeURIComponent(args[k]);
    jwindow.call(q);
}
var waiting = {}, lastToken = 0;
function putWaiting(data) { var t = 't' + (++lastToken); waiting[t] = JSON.stringify(data); return t; }
function el(id) { return document.getElementById(id); }
function esc(s) { return String(s == null ? '' : s).replace(/&/g, '&amp;').replace(/</g, '&lt;'); }
var TextViewAPI = {
    init: {}, params: {}, actions: {}, urls: {}, online: { state: 'offline' },
    Init: function (o) { this.init = o; },
    Parameters: function (o) { this.params = o; },
    ActionsConfig: function (o) { this.actions = o; },
    SetUrlsProvider: function (o) { this.urls = o; },
    SetOnlineState: function (o) { this.online = o; },
    contextMenuOverride: function () {},
    getWaitingData: function (t) { var d = waiting[t]; delete waiting[t]; return d; }
};
var TextViewController = {
    changeInterfaceLanguage: function (lang) { document.documentElement.lang = lang; },
    ShowIssueMenu: function () {},
    // the text sizes of the page's classes scale1...scale5, each shown in its own size
    ShowFontsMenu: function () {
        var h = '';
        for (var i = 1; i <= 5; i++) h += '<button class="scale' + i + '" onclick="setFontScale(' + i + ')">A</button> ';
        var m = el('fonts') || document.body.appendChild(document.createElement('div'));
        m.id = 'fonts';
        m.className = 'popup';
        m.style.cssText = 'position:fixed;top:10px;right:10px';
        m.innerHTML = h;
    },
    hideAllPopupMenues: function () { if (el('fonts')) el('fonts').style.display = 'none'; }
};
function setFontScale(n) {
    document.body.className = document.body.className.replace(/scale\d/, 'scale' + n);
    TextViewController.hideAllPopupMenues();
}
var $ = { nd: { states: { busy: {
    set: function () { document.body.className += ' busy'; },
    reset: function () { document.body.className = document.body.className.replace(/ busy/g, ''); }
} } } };
// the article's own lines: Blocks hold the lines of every linked article
function ownBlocks(a) {
    var out = [], n = 0, b = a.Blocks || [];
    for (var i = a.StartBlockIdx || 0; i < b.length && n < a.CurrentTextLength; i++) { out.push(b[i]); n += b[i].length; }
    return out;
}
function actionButtons(a) {
    var s = TextViewAPI.actions.actionsSupported || {}, h = '', id = esc(a.Uid);
    if (s.copying) h += '<button onclick="send(\'copy\',{artid:\'' + id + '\'})">Copy</button>';
    if (s.generalSharing) h += '<button onclick="send(\'share\',{artid:\'' + id + '\'})">Share</button>';
    if (s.listening) h += '<button onclick="send(\'listen\',{artid:\'' + id + '\'})">Listen</button>';
    return h;
}
