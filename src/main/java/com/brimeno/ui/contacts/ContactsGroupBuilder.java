package com.brimeno.ui.contacts;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.PhoneNumberUtils;

/**
 * Splits a sorted contacts cursor into runs and reports each run to a GroupCreator.
 */
public class ContactsGroupBuilder {

    /**
     * Interface for the object receiving the groups of the contacts list.
     */
    public interface GroupCreator {
        /**
         * Add a new group of rows to that view.
         *
         * @param cursorPosition Position of the beginning of the group in the cursor.
         * @param size           Size of the group. Assumed to be at least 1
         * @param expanded       Show this group in expanded form all the time (not collapsed).
         */
        void addGroup(int cursorPosition, int size, boolean expanded);
    }

    /**
     * Object receiving the group headers.
     */
    private final GroupCreator mGroupCreator;
    private Context mContext;

    public ContactsGroupBuilder(GroupCreator groupCreator, Context context) {
        mGroupCreator = groupCreator;
        mContext = context;
    }

    /**
     * Walks the cursor and passes the groups of rows to the GroupCreator.
     * The cursor is assumed to be sorted by number.
     */
    public void addGroups(Cursor cursor) {
        // An empty cursor produces no groups and leaves the cursor untouched.
        int count = cursor.getCount();
        if (count == 0) {
            return;
        }

        int numberColumnIndex = cursor.getColumnIndex(Phone.NUMBER);

        int currentGroupSize = 1;
        cursor.moveToFirst();
        // The first row's number seeds the comparison for the next row.
        String firstNumber = cursor.getString(numberColumnIndex);

        while (cursor.moveToNext()) {
            String number = cursor.getString(numberColumnIndex);

            // A row with the same number as the run's first row joins the run
            if (equalNumbers(firstNumber, number)) {
                currentGroupSize++;
            } else {
                if (currentGroupSize > 1) {
                    addGroup(cursor.getPosition() - currentGroupSize, currentGroupSize);
                }
                currentGroupSize = 1;
                firstNumber = number;
            }
        }
        // After the last row, a pending run gets the same size check as inside the loop.
        if (currentGroupSize > 1) {
            addGroup(count - currentGroupSize, currentGroupSize);
        }
    }

    /**
     * Creates a specification for the group and passes it the GroupCreator
     *
     * @param cursorPosition Starting position of the group in the cursor.
     * @param size           Number of elements in the group.
     */
    private void addGroup(int cursorPosition, int size) {
        // Groups from this builder are always reported collapsed.
        mGroupCreator.addGroup(cursorPosition, size, false);
    }

    /**
     * Compares two phone numbers.
     *
     * @return true if the phone numbers are the same.
     */
    private boolean equalNumbers(String number1, String number2) {
        if (number1 != null && number2 != null && number1.equals(number2)) {
            return true;
        }

        return PhoneNumberUtils.compare(number1, number2);
    }

}
