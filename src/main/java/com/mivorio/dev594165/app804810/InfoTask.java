package com.mivorio.dev594165.app804810;

import android.os.AsyncTask;

/**
 * Base of the track info tasks the screens keep in infoTask, so that one field can cancel any of them.
 */
abstract class InfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
