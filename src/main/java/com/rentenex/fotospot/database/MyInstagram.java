package com.rentenex.fotospot.database;

import android.content.Context;

import com.rentenex.fotospot.constants.Settings;

import org.jinstagram.Instagram;
import org.jinstagram.InstagramConfig;
import org.jinstagram.auth.model.Token;

/**
 * The Instagram client, sent to the address from Settings.getInstagramUrl. The address is read
 * once, when the client is built.
 */
public class MyInstagram extends Instagram {

    public MyInstagram(Token accessToken, Context context) {
        super(accessToken, createConfig(context));
    }

    private static InstagramConfig createConfig(Context context) {
        InstagramConfig config = new InstagramConfig();
        config.setBaseURI(Settings.getInstagramUrl(context));
        return config;
    }
}
