package com.drabevik.monitor;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Acceso a las preferencias compartidas de la app.
 */
public class Store {

    public static SharedPreferences p(Context context){
        // All callers share the single private "drabevik" preferences file.
        return context.getSharedPreferences("drabevik", android.content.Context.MODE_PRIVATE);
    }
}
