package com.sellerio.sdk.utils;

import android.net.Uri;

import com.google.a.j;
import com.google.a.k;
import com.google.a.l;
import com.google.a.p;
import com.google.a.q;
import com.google.a.r;
import com.google.a.s;

import java.lang.reflect.Type;

public class UriJsonSerializer implements k<Uri>, s<Uri> {

    @Override
    public l serialize(Uri src, Type type, r context) {
        final q p = new q(src.toString());
        return p;
    }

    @Override
    public Uri deserialize(l json, Type type, j context) throws p {
        final String s = json.b();
        // Uri.parse does not validate, so any string gives a Uri.
        final Uri uri = Uri.parse(s);
        return uri;
    }
}
