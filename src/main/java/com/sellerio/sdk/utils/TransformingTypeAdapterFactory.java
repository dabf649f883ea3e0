package com.sellerio.sdk.utils;

import com.google.a.c.a_2;
import com.google.a.d.c_2;
import com.google.a.f;
import com.google.a.l;
import com.google.a.v;
import com.google.a.w;

import java.io.IOException;

import static com.sellerio.sdk.utils.Preconditions.checkNotNull;

/**
 * Write-only adapter. Subclasses get to change the tree after default serialization and before it
 * is written.
 */
public abstract class TransformingTypeAdapterFactory<TItem> implements w {
    private final Class<TItem> mClass;

    public TransformingTypeAdapterFactory(Class<TItem> cls) {
        mClass = checkNotNull(cls);
    }

    @Override
    public final <T> v<T> create(final f gson, a_2<T> type) {
        v<T> adapter = null;

        // This is an identity compare with the constructor's class, so subclasses do not match.
        // For any other type the method returns null.
        if (type.a() == mClass) {
            // Passing this as the skip argument gets the adapter that would have applied without
            // this factory, which avoids recursing into create.
            final v delegate = gson.a(this, type);
            final v elementAdapter = gson.a(l.class);
            v<TItem> typeAdapter = new v<TItem>() {
                @Override
                public void a(c_2 writer, TItem item) throws IOException {
                    l tree = delegate.a(item);
                    // The subclass hook may modify tree in place before it is written.
                    TransformingTypeAdapterFactory.this.write(item, tree);
                    elementAdapter.a(writer, tree);
                }

                @Override
                public TItem b(com.google.a.d.a_2 reader) throws IOException {
                    // Reading is not supported. Any attempt to deserialize TItem through this
                    // adapter throws.
                    throw new UnsupportedOperationException();
                }
            };
            adapter = (v<T>)typeAdapter;
        }
        return adapter;
    }

    protected abstract void write(TItem item, l e);
}
