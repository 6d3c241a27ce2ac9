package com.sollavo.core.requests;

import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.models.Model;
import com.sollavo.core.models.PrerollModel;
import com.sollavo.core.models.ShowModel;

/** Asks the backend for the preroll to play before the played show. */
public class OnPlayRequest extends ModelRequest {

    @Override
    protected String getPath() {
        ShowModel show = PlaybackDataStore.getInstance().getPlayedShow();
        return "preroll/" + (show == null ? null : show.getId()) + ".json";
    }

    @Override
    protected Class<? extends Model> getModelClass() {
        return PrerollModel.class;
    }
}
