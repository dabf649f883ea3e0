/*
 * Gson factory that serializes one exact class through a hook. Gson's default adapter turns the
 * item into a JSON tree, the subclass's write edits that tree, and the edited tree is written out.
 * Reading is not supported.
 */
package com.sellerio.sdk.utils;

import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonWriter;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;

import java.io.IOException;

import static com.sellerio.sdk.utils.Preconditions.checkNotNull;

public abstract class TransformingTypeAdapterFactory<TItem> implements TypeAdapterFactory {
    private final Class<TItem> mClass;

    public TransformingTypeAdapterFactory(Class<TItem> cls) {
        mClass = checkNotNull(cls);
    }

    @Override
    public final <T> TypeAdapter<T> create(final Gson gson, TypeToken<T> type) {
        TypeAdapter<T> adapter = null;

        // Matching is on the exact raw type, so subclasses and other types get null, and Gson goes
        // on to another factory.
        if (type.getRawType() == mClass) {
            // getDelegateAdapter skips this factory, so the inner adapter is Gson's next choice
            // and serialization does not loop back here.
            final TypeAdapter delegate = gson.getDelegateAdapter(this, type);
            final TypeAdapter elementAdapter = gson.getAdapter(JsonElement.class);
            TypeAdapter<TItem> typeAdapter = new TypeAdapter<TItem>() {
                @Override
                public void write(JsonWriter writer, TItem item) throws IOException {
                    JsonElement tree = delegate.toJsonTree(item);
                    TransformingTypeAdapterFactory.this.write(item, tree);
                    elementAdapter.write(writer, tree);
                }

                @Override
                public TItem read(com.google.gson.stream.JsonReader reader) throws IOException {
                    // Deserializing a matched type always throws UnsupportedOperationException.
                    throw new UnsupportedOperationException();
                }
            };
            adapter = (TypeAdapter<T>)typeAdapter;
        }
        return adapter;
    }

    /**
     * Called with the tree before it is written out, so changes to e, such as added or removed
     * members, appear in the output.
     */
    protected abstract void write(TItem item, JsonElement e);
}
