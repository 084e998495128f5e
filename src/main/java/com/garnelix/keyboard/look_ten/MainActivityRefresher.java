package com.garnelix.keyboard.look_ten;

/**
 * Polls MainActivity IME state every 200 ms until onPause removes it.
 */
class MainActivityRefresher implements Runnable {
	final MainActivity activity;

	MainActivityRefresher(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		// Do an update
		this.activity.updateImeState();

		// And schedule the next
		this.activity.handler.postDelayed(this, 200);
	}
}
