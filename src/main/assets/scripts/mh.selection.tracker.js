// Tells the reader when the text selection changes: the reader's WebViewClient catches the
// "mh-selection:" URL and cancels the navigation.
(function() {
	var timer = null;
	document.addEventListener('selectionchange', function() {
		if (timer != null)
			clearTimeout(timer);
		timer = setTimeout(function() {
			timer = null;
			window.location.href = 'mh-selection:changed';
		}, 300);
	});
})();
