/*
 * Wraps a group whose children are all buttons and uses them as a pick list of account numbers.
 * setAccountNumbers labels and shows the buttons, and a tap reports that button's text to the
 * listener given at construction. Selection is kept in the buttons' own selected state, and both
 * selectAccountNumber and getSelectedAccountNumber find a button by comparing its label text.
 */
package com.sellerio.lib.activity.registration;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.sellerio.lib.ui.ViewWrapper;
import com.sellerio.sdk.utils.Preconditions;

import java.util.List;

public class AccountNumberChooser extends ViewWrapper<ViewGroup> {
    private final OnAccountNumberSelectedListener selectionListener;
    /**
     * Stays null until setAccountNumbers is first called; ChooseNameFragment relies on this to
     * tell "never loaded" apart from an empty list.
     */
    private List<String> accountNumbers;
    /**
     * One listener is shared by every button, and it reads the number back from the tapped
     * button's label rather than from the list.
     */
    private final View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The cast assumes every child is a Button; setAccountNumbers attaches this listener
            // only to children it has already cast.
            Button button = (Button) v;
            String accountNumber = button.getText().toString();
            selectionListener.onAccountNumberSelected(accountNumber);
        }
    };

    public AccountNumberChooser(ViewGroup view, OnAccountNumberSelectedListener selectionListener) {
        super(view);
        this.selectionListener = Preconditions.checkNotNull(selectionListener);
    }

    /**
     * Buttons are filled in order and surplus buttons are hidden. For example, 5 buttons and 3
     * numbers give 3 visible and 2 gone. Numbers beyond the child count are not shown, and
     * selection is cleared on all buttons.
     */
    public void setAccountNumbers(List<String> accountNumbers) {
        Preconditions.checkNotNull(accountNumbers);
        this.accountNumbers = accountNumbers;

        final int childCount = view.getChildCount();
        for (int i = 0; i < childCount; i++) {
            Button button = (Button) view.getChildAt(i);
            button.setOnClickListener(buttonClickListener);
            button.setSelected(false);
            if (i < accountNumbers.size()) {
                button.setText(accountNumbers.get(i));
                button.setVisibility(View.VISIBLE);
            } else {
                button.setVisibility(View.GONE);
            }
        }
    }

    public void selectAccountNumber(String accountNumber) {
        final int childCount = view.getChildCount();
        for (int i = 0; i < childCount; i++) {
            Button button = (Button) view.getChildAt(i);
            // The match is on exact text, so a null or unmatched number leaves every button
            // unselected.
            if (accountNumber != null && accountNumber.equals(button.getText())) {
                button.setSelected(true);
            } else {
                button.setSelected(false);
            }
        }
    }

    /**
     * Scans in child order and returns the label of the first selected button, or null when no
     * button is selected.
     */
    public String getSelectedAccountNumber() {
        final int childCount = view.getChildCount();
        for (int i = 0; i < childCount; i++) {
            Button button = (Button) view.getChildAt(i);
            if (button.isSelected()) {
                return button.getText().toString();
            }
        }
        return null;
    }

    public List<String> getAccountNumbers() {
        return accountNumbers;
    }

    public interface OnAccountNumberSelectedListener {
        void onAccountNumberSelected(String accountNumber);
    }
}
