// Bridge between the dialog pages and the app: the app calls ResourceManager.init(lang) when a page has
// loaded, and setTime(hH, hL, mH, mL) on the billboards; pages send commands through window.jwindow / Jwindow.
var ResourceManager = {
    lang: 'en',
    init: function (lang) { this.lang = lang; }
};
function cmd(name) { jwindow.call('call?cmd=' + name); }
function setTime(hH, hL, mH, mL) {
    var t = document.getElementById('time');
    if (t) t.innerHTML = '' + hH + hL + ':' + mH + mL;
}
