/*
 * Serves an in-memory list of Object[] rows through the Android Cursor interface, with the column
 * names fixed at construction. addRow and insertRow change the list and then notify the observers
 * registered on this cursor. Every typed getter reads through getValueAt, which checks the column
 * and the current position (moved by AbstractCursor) before indexing the row array.
 */
package com.sellerio.lib.androidex;

import android.database.AbstractCursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.DataSetObservable;
import android.database.DataSetObserver;

import com.sellerio.sdk.utils.Preconditions;

import java.util.ArrayList;
import java.util.List;

/**
 * Simple database cursor implementation backed by a list of rows.
 */
public class ArrayCursor extends AbstractCursor {
    /**
     * Each array is indexed by column number; its length is not checked against columnNames when
     * the row is added.
     */
    private final List<Object[]> rows;
    private final String[] columnNames;
    private final DataSetObservable observers;

    public ArrayCursor(String[] columnNames) {
        rows = new ArrayList<Object[]>();
        observers = new DataSetObservable();
        // The column count comes from this array's length, so it is the bound getValueAt checks
        // columns against.
        this.columnNames = Preconditions.checkNotNull(columnNames);
    }

    public void addRow(Object[] values) {
        // Appending is an insert at index getCount(), so it also notifies observers.
        insertRow(getCount(), values);
    }

    public void insertRow(int location, Object[] values) {
        // Throws IndexOutOfBoundsException when location is below 0 or above the current row
        // count, before any notification.
        rows.add(location, values);
        notifyDataChanged();
    }

    protected void notifyDataChanged() {
        observers.notifyChanged();
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        // Observers go into this class's own observable, so notifyDataChanged reaches exactly the
        // ones registered here.
        observers.registerObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        observers.unregisterObserver(observer);
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public String[] getColumnNames() {
        return columnNames;
    }

    private Object getValueAt(int column) {
        int columnCount = getColumnCount();
        if (column < 0 || column >= columnCount) {
            throw new CursorIndexOutOfBoundsException("Requested column: " + column
                    + ", # of columns: " + columnCount);
        }
        // The position is -1 before the first moveTo call, so reading a fresh cursor fails here.
        int position = getPosition();
        if (position < 0) {
            throw new CursorIndexOutOfBoundsException("Before first row.");
        }
        if (position >= getCount()) {
            throw new CursorIndexOutOfBoundsException("After last row.");
        }
        // A row array shorter than the column count throws ArrayIndexOutOfBoundsException here
        // rather than a cursor exception.
        return rows.get(position)[column];
    }

    @Override
    public String getString(int column) {
        return (String) getValueAt(column);
    }

    @Override
    public short getShort(int column) {
        // The stored value must be a boxed Short; another type gives ClassCastException and null
        // gives NullPointerException on unboxing, so check isNull first.
        return (Short) getValueAt(column);
    }

    @Override
    public int getInt(int column) {
        return (Integer) getValueAt(column);
    }

    @Override
    public long getLong(int column) {
        return (Long) getValueAt(column);
    }

    @Override
    public float getFloat(int column) {
        return (Float) getValueAt(column);
    }

    @Override
    public double getDouble(int column) {
        return (Double) getValueAt(column);
    }

    @Override
    public boolean isNull(int column) {
        return getValueAt(column) == null;
    }
}
