package com.gardalio.helper.api;

import android.content.Context;

import java.util.List;

import org.apache.http.NameValuePair;

/**
 * Updates a registered user's data: posts the form built by RegistratiFragment in edit mode, as
 * APIRegistrazione does, and hands the text of the first "int" element ("1" = updated) to the
 * callback on the UI thread.
 */
public class APIRegistrazioneUpdate {

	public interface APIRegistrazioneUpdateCallback {
		void onAPIRegistrazioneUpdateOk(String esito);
		void onAPIRegistrazioneUpdateError(String error);
	}

	private APIRegistrazione api;

	public APIRegistrazioneUpdate(Context context, final APIRegistrazioneUpdateCallback fragment) {
		// The registration callback is adapted so each reply reaches the matching update method
		// unchanged.
		api = new APIRegistrazione(context, new APIRegistrazione.APIRegistrazioneCallback() {
			public void onAPIRegistrazioneOk(String esito) {
				fragment.onAPIRegistrazioneUpdateOk(esito);
			}
			public void onAPIRegistrazioneError(String error) {
				fragment.onAPIRegistrazioneUpdateError(error);
			}
		});
	}

	/**
	 * Same form and request as a registration; only the action name "_registrazioneUpdate"
	 * differs.
	 */
	public void didModifica(List<NameValuePair> params) {
		api.post("_registrazioneUpdate", params);
	}
}
