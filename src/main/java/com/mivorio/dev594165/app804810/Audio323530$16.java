package com.mivorio.dev594165.app804810;

final class Audio323530$16 implements ResultItemFetcher.ItemListener {
	final Audio323530 owner;
	final AudioItem item;

	Audio323530$16(Audio323530 activity, AudioItem audioItem) {
		this.owner = activity;
		this.item = audioItem;
	}

	@Override
	public final void onResult(ResultItem resultItem) {
		Audio323530.access$3300(this.owner, this.item, resultItem);
	}

	@Override
	public final void onError(String html, int errorType) {
		// The page html is kept on the owner only for error types -3 and -1; other errors are
		// ignored here.
		if(errorType == -3 || errorType == -1) {
			this.owner.lastBadHtml = html;
		}

	}
}
