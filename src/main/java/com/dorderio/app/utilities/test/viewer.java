/*
 * Declares the singleton test keys for the viewer screen: six buttons and the page list. Each key
 * is a nested class with a private constructor and one public INSTANCE, and all of them pass the
 * same arguments to TestKey.
 */
package com.dorderio.app.utilities.test;

public final class viewer {
    public static final viewer INSTANCE = new viewer();

    private viewer() {}

    public static final class button {
        public static final button INSTANCE = new button();

        private button() {}

        public static final class close extends TestKey {
            public static final close INSTANCE = new close();

            private close() {
                super(null, 1, null);
            }
        }

        /**
         * A different class from projects.button.settings; both have the simple name settings, so
         * imports or the full path must tell them apart.
         */
        public static final class settings extends TestKey {
            public static final settings INSTANCE = new settings();

            private settings() {
                super(null, 1, null);
            }
        }

        public static final class fullscreen extends TestKey {
            public static final fullscreen INSTANCE = new fullscreen();

            private fullscreen() {
                super(null, 1, null);
            }
        }

        public static final class edit extends TestKey {
            public static final edit INSTANCE = new edit();

            private edit() {
                super(null, 1, null);
            }
        }

        public static final class share extends TestKey {
            public static final share INSTANCE = new share();

            private share() {
                super(null, 1, null);
            }
        }

        public static final class search extends TestKey {
            public static final search INSTANCE = new search();

            private search() {
                super(null, 1, null);
            }
        }
    }

    /**
     * Sits directly under viewer, outside the button group, so its path is
     * viewer.pageList.INSTANCE.
     */
    public static final class pageList extends TestKey {
        public static final pageList INSTANCE = new pageList();

        private pageList() {
            super(null, 1, null);
        }
    }
}
