// The landing pages' side of the app's bridge: asks for the user's details and follows the zones.
document.addEventListener('WebViewJavascriptBridgeReady', function () {
    var bridge = window.WebViewJavascriptBridge;
    bridge.registerHandler('navigateTo', function (beacon) {
        location.href = '/' + JSON.parse(beacon).page;
    });
    bridge.callHandler('fetchUserDetails', null, function (details) {
        var user = JSON.parse(details);
        document.getElementById('user').textContent = user ? 'Welcome ' + user.firstname : '';
    });
});
