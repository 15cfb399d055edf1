/*
 * Works out, for one field of a class, how it can be read and written: directly when the field is
 * public, or through a setter and getter declared on that class and found by their bean-style
 * names. The constructor does all the work and fills field, setter, getter and type, leaving any
 * of them null when that path is not available. Each method it finds is then checked by the given
 * validator and dropped if rejected. type is set only when at least one path survives.
 */
package app.reflection;

import app.util.BillingUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class FieldAccessor {
    public int modifierFlags;
    public String name;
    public Field field;
    public Method setter;
    public Method getter;
    public Class<?> type;

    public FieldAccessor(Class<?> cls, Field field, AccessorValidator accessorValidator) {
        this.name = field.getName();
        int modifiers = field.getModifiers();
        // Static and transient fields are skipped
        if ((modifiers & 8) > 0 || (modifiers & 128) > 0) {
            // Returning here leaves field, setter, getter and type all null, so hasNoAccessors
            // reports true for such fields.
            return;
        }
        // Bit 1 is Modifier.PUBLIC, so only public fields are kept for direct access.
        if ((modifiers & 1) > 0) {
            this.field = field;
        }
        // "set" followed by the field name with its first letter upper-cased
        String name = field.getName();
        char[] setterChars = new char[name.length() + 3];
        setterChars[0] = 's';
        setterChars[1] = 'e';
        setterChars[2] = 't';
        char first = name.charAt(0);
        if (first >= 'a' && first <= 'z') {
            // Subtracting the space character (32) upper-cases an ASCII lower-case letter, e.g.
            // field "count" gives 'c' (99) to 'C' (67) and the name "setCount"; any other first
            // character is copied unchanged.
            first = (char) (first - ' ');
        }
        setterChars[3] = first;
        for (int i = 1; i < name.length(); i++) {
            setterChars[i + 3] = name.charAt(i);
        }
        String methodName = new String(setterChars);
        try {
            // Matches only a method declared on cls itself whose single parameter is exactly the
            // field's type; an inherited setter is not found, and any lookup failure leaves setter
            // null.
            this.setter = cls.getDeclaredMethod(methodName, field.getType());
        } catch (Exception ignored) {
        }
        boolean isBoolean = field.getType().equals(Boolean.TYPE);
        if (isBoolean) {
            // "is" followed by the field name with its first letter upper-cased
            String fieldName = field.getName();
            char[] getterChars = new char[fieldName.length() + 2];
            getterChars[0] = 'i';
            getterChars[1] = 's';
            char firstChar = fieldName.charAt(0);
            if (firstChar >= 'a' && firstChar <= 'z') {
                firstChar = (char) (firstChar - ' ');
            }
            getterChars[2] = firstChar;
            for (int i = 1; i < fieldName.length(); i++) {
                getterChars[i + 2] = fieldName.charAt(i);
            }
            // For example a boolean field "enabled" gives "isEnabled".
            methodName = new String(getterChars);
        } else {
            methodName = BillingUtils.getterName(field.getName());
        }
        try {
            this.getter = cls.getDeclaredMethod(methodName, new Class[0]);
        } catch (Exception ignored) {
        }
        // A boolean field with no is-style getter gets a second lookup under the name that
        // non-boolean fields use.
        if (isBoolean && this.getter == null) {
            try {
                this.getter = cls.getDeclaredMethod(BillingUtils.getterName(field.getName()), new Class[0]);
            } catch (Exception ignored) {
            }
        }
        // Leaves type null when there is no public field and no accessor method at all.
        if (this.field == null && this.getter == null && this.setter == null) {
            return;
        }
        Method getterMethod = this.getter;
        // A method the validator rejects is cleared, so the checks below see only accepted
        // accessors.
        if (getterMethod != null && !accessorValidator.isValid(field, getterMethod)) {
            this.getter = null;
        }
        Method setterMethod = this.setter;
        if (setterMethod != null && !accessorValidator.isValid(field, setterMethod)) {
            this.setter = null;
        }
        if (this.getter == null && this.setter == null && this.field == null) {
            return;
        }
        this.type = field.getType();
        field.getGenericType();
    }

    /**
     * The public field is not considered, so a public field with no accessor methods still reports
     * true.
     */
    public boolean hasNoAccessors() {
        return this.setter == null && this.getter == null;
    }
}
