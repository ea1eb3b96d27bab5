// Commands to the app go through browserNavigate, which the page template defines.
function nativeCall(cmd) { browserNavigate('call?cmd=' + cmd); }
