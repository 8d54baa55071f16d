package com.gardalio.helper.api;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Fetches the shows of the current film (by HashTitoloFilm) at the current cinema, in the same
 * format as APIGetProgrammazione; callbacks run on the UI thread.
 */
public class APIGetProgrammazioneFromFilm {

	public static interface APIGetProgrammazioneFromFilmCallback {
		public void onAPIGetProgrammazioneFromFilmOk(ArrayList<HashMap<String, String>> array);
		public void onAPIGetProgrammazioneFromFilmError(String error);
	}

	private APIGetProgrammazione api;

	public APIGetProgrammazioneFromFilm(Context context, final APIGetProgrammazioneFromFilmCallback fragmentCallback)
	{
		// Reuses the request and parser of APIGetProgrammazione, only renaming the callbacks.
		// fragmentCallback must not be null; the wrapper calls it unchecked.
		api = new APIGetProgrammazione(context, new APIGetProgrammazione.APIGetProgrammazioneCallback() {
			public void onAPIGetProgrammazioneOk(ArrayList<HashMap<String, String>> array) {
				fragmentCallback.onAPIGetProgrammazioneFromFilmOk(array);
			}
			public void onAPIGetProgrammazioneError(String error) {
				fragmentCallback.onAPIGetProgrammazioneFromFilmError(error);
			}
		});
	}

	public void getFullData()
	{
		// Same request, with the film's HashTitoloFilm sent as hash_titolo.
		api.getData("_getProgrammazioneFromHash", "hash_titolo", "HashTitoloFilm");
	}
}
