/*
 * Declares the singleton test keys for the text picker: its buttons, its search field and the
 * banner list, each reached by a path such as textPicker.button.addHeading.INSTANCE. Every level
 * follows one pattern: a nested static class with a private constructor and a public INSTANCE.
 * Every key passes the same arguments to TestKey.
 */
package com.dorderio.app.utilities.test;

public final class textPicker {
    public static final textPicker INSTANCE = new textPicker();

    private textPicker() {}

    /**
     * A plain holder class; only its nested classes are keys.
     */
    public static final class button {
        public static final button INSTANCE = new button();

        private button() {}

        /**
         * clearSearch lives under button, while the search field itself is textField.search, so
         * the two are looked up by different paths.
         */
        public static final class clearSearch extends TestKey {
            public static final clearSearch INSTANCE = new clearSearch();

            private clearSearch() {
                super(null, 1, null);
            }
        }

        public static final class text extends TestKey {
            public static final text INSTANCE = new text();

            private text() {
                super(null, 1, null);
            }
        }

        public static final class brandKit extends TestKey {
            public static final brandKit INSTANCE = new brandKit();

            private brandKit() {
                super(null, 1, null);
            }
        }

        public static final class companyAssets extends TestKey {
            public static final companyAssets INSTANCE = new companyAssets();

            private companyAssets() {
                super(null, 1, null);
            }
        }

        public static final class addHeading extends TestKey {
            public static final addHeading INSTANCE = new addHeading();

            private addHeading() {
                super(null, 1, null);
            }
        }

        public static final class addSubheading extends TestKey {
            public static final addSubheading INSTANCE = new addSubheading();

            private addSubheading() {
                super(null, 1, null);
            }
        }

        public static final class addBodyText extends TestKey {
            public static final addBodyText INSTANCE = new addBodyText();

            private addBodyText() {
                super(null, 1, null);
            }
        }
    }

    public static final class textField {
        public static final textField INSTANCE = new textField();

        private textField() {}

        public static final class search extends TestKey {
            public static final search INSTANCE = new search();

            private search() {
                super(null, 1, null);
            }
        }
    }

    /**
     * Declared directly under textPicker rather than inside a group, so its path has no group
     * segment.
     */
    public static final class textBannerList extends TestKey {
        public static final textBannerList INSTANCE = new textBannerList();

        private textBannerList() {
            super(null, 1, null);
        }
    }
}
