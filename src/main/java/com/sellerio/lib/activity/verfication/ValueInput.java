/*
 * The contract shared by NumbersField and NumbersSpinner: two integer values that can be set,
 * read, cleared and checked for completeness, plus enabling and a change callback.
 */
package com.sellerio.lib.activity.verfication;

public interface ValueInput
{
    public interface ChangeListener {
        void onValueChanged(ValueInput input);
    }

    void setChangedListener(ChangeListener listener);

    void setEnabled(boolean enabled);

    boolean isComplete();

    void setValues(int v1, int v2);

    int getValue1();
    int getValue2();

    void clear();
}
