/*
 * Holds a tree of singleton test keys for the projects screen, grouped by widget kind: buttons,
 * text fields, a drop-down, a slider, two lists and the controls inside a list cell. Every holder
 * and every key is a nested static class with a private constructor and a public INSTANCE. Code
 * names a key by its path, such as projects.button.save.INSTANCE, and can compare keys by
 * identity. Each nested class is initialized separately by the JVM, so touching one key builds
 * only that key and not its siblings. Keys of this kind are read through getKey(), as FontSources
 * does with its fontPicker keys.
 */
package com.dorderio.app.utilities.test;

// region PROJECTS
public final class projects {
    /**
     * The root object carries no data; it gives the top of the tree an INSTANCE like every level
     * below it.
     */
    public static final projects INSTANCE = new projects();

    /**
     * Private so that INSTANCE stays the only projects object; the same pattern repeats at every
     * level below.
     */
    private projects() {}

    /**
     * Unlike the other groups in this file, the button group itself extends DynamicTestKey, so the
     * holder object has that class's behavior. textField, dropDown, slider and cell are plain
     * holders with no superclass.
     */
    public static final class button extends DynamicTestKey {
        /**
         * Created when the button class is first initialized, which happens on first use of button
         * itself, not when a nested key such as button.save is used.
         */
        public static final button INSTANCE = new button();

        /**
         * The empty body runs DynamicTestKey's no-argument constructor implicitly, so that
         * constructor must stay accessible from here.
         */
        private button() {}

        /**
         * Each button key is its own subclass rather than a value, which gives it a distinct type
         * and exactly one instance that code can refer to by name.
         */
        public static final class start extends TestKey {
            public static final start INSTANCE = new start();

            private start() {
                // Every key in this file passes the same three arguments to TestKey, so nothing
                // passed here differs from one key to the next.
                super(null, 1, null);
            }
        }

        public static final class add extends TestKey {
            public static final add INSTANCE = new add();

            private add() {
                super(null, 1, null);
            }
        }

        public static final class save extends TestKey {
            public static final save INSTANCE = new save();

            private save() {
                super(null, 1, null);
            }
        }

        public static final class versions extends TestKey {
            public static final versions INSTANCE = new versions();

            private versions() {
                super(null, 1, null);
            }
        }

        public static final class changeTemplate extends TestKey {
            public static final changeTemplate INSTANCE = new changeTemplate();

            private changeTemplate() {
                super(null, 1, null);
            }
        }

        public static final class resize extends TestKey {
            public static final resize INSTANCE = new resize();

            private resize() {
                super(null, 1, null);
            }
        }

        public static final class help extends TestKey {
            public static final help INSTANCE = new help();

            private help() {
                super(null, 1, null);
            }
        }

        /**
         * The PDF actions (report, import, merge, merge selected, split) each get their own key,
         * even where the actions look alike.
         */
        public static final class reportPdf extends TestKey {
            public static final reportPdf INSTANCE = new reportPdf();

            private reportPdf() {
                super(null, 1, null);
            }
        }

        public static final class importPdf extends TestKey {
            public static final importPdf INSTANCE = new importPdf();

            private importPdf() {
                super(null, 1, null);
            }
        }

        public static final class edit extends TestKey {
            public static final edit INSTANCE = new edit();

            private edit() {
                super(null, 1, null);
            }
        }

        public static final class view extends TestKey {
            public static final view INSTANCE = new view();

            private view() {
                super(null, 1, null);
            }
        }

        public static final class schedule extends TestKey {
            public static final schedule INSTANCE = new schedule();

            private schedule() {
                super(null, 1, null);
            }
        }

        public static final class mergePdfs extends TestKey {
            public static final mergePdfs INSTANCE = new mergePdfs();

            private mergePdfs() {
                super(null, 1, null);
            }
        }

        /**
         * mergeSelectedPdfs is a separate class from mergePdfs; renaming either changes the path
         * callers use, since the path is made of class names.
         */
        public static final class mergeSelectedPdfs extends TestKey {
            public static final mergeSelectedPdfs INSTANCE = new mergeSelectedPdfs();

            private mergeSelectedPdfs() {
                super(null, 1, null);
            }
        }

        public static final class splitPdf extends TestKey {
            public static final splitPdf INSTANCE = new splitPdf();

            private splitPdf() {
                super(null, 1, null);
            }
        }

        public static final class print extends TestKey {
            public static final print INSTANCE = new print();

            private print() {
                super(null, 1, null);
            }
        }

        public static final class orderPrint extends TestKey {
            public static final orderPrint INSTANCE = new orderPrint();

            private orderPrint() {
                super(null, 1, null);
            }
        }

        public static final class download extends TestKey {
            public static final download INSTANCE = new download();

            private download() {
                super(null, 1, null);
            }
        }

        public static final class share extends TestKey {
            public static final share INSTANCE = new share();

            private share() {
                super(null, 1, null);
            }
        }

        public static final class export extends TestKey {
            public static final export INSTANCE = new export();

            private export() {
                super(null, 1, null);
            }
        }

        public static final class convert extends TestKey {
            public static final convert INSTANCE = new convert();

            private convert() {
                super(null, 1, null);
            }
        }

        public static final class teamUp extends TestKey {
            public static final teamUp INSTANCE = new teamUp();

            private teamUp() {
                super(null, 1, null);
            }
        }

        /**
         * The three upload destinations are three separate keys under button, not one key with a
         * parameter.
         */
        public static final class uploadToMyAssets extends TestKey {
            public static final uploadToMyAssets INSTANCE = new uploadToMyAssets();

            private uploadToMyAssets() {
                super(null, 1, null);
            }
        }

        public static final class uploadToWorkspaceAssets extends TestKey {
            public static final uploadToWorkspaceAssets INSTANCE = new uploadToWorkspaceAssets();

            private uploadToWorkspaceAssets() {
                super(null, 1, null);
            }
        }

        public static final class uploadToYouTube extends TestKey {
            public static final uploadToYouTube INSTANCE = new uploadToYouTube();

            private uploadToYouTube() {
                super(null, 1, null);
            }
        }

        public static final class duplicate extends TestKey {
            public static final duplicate INSTANCE = new duplicate();

            private duplicate() {
                super(null, 1, null);
            }
        }

        public static final class settings extends TestKey {
            public static final settings INSTANCE = new settings();

            private settings() {
                super(null, 1, null);
            }
        }

        public static final class delete extends TestKey {
            public static final delete INSTANCE = new delete();

            private delete() {
                super(null, 1, null);
            }
        }

        public static final class makePrivate extends TestKey {
            public static final makePrivate INSTANCE = new makePrivate();

            private makePrivate() {
                super(null, 1, null);
            }
        }

        /**
         * parentFolder and addFolder sit with the other buttons rather than under folderList, so
         * their path is projects.button.parentFolder and projects.button.addFolder.
         */
        public static final class parentFolder extends TestKey {
            public static final parentFolder INSTANCE = new parentFolder();

            private parentFolder() {
                super(null, 1, null);
            }
        }

        public static final class addFolder extends TestKey {
            public static final addFolder INSTANCE = new addFolder();

            private addFolder() {
                super(null, 1, null);
            }
        }
    }

    /**
     * A plain holder that shares its simple name with cell.textField, a different class; only the
     * full path decides which one code gets.
     */
    public static final class textField {
        public static final textField INSTANCE = new textField();

        private textField() {}

        public static final class projectName extends TestKey {
            public static final projectName INSTANCE = new projectName();

            private projectName() {
                super(null, 1, null);
            }
        }

        public static final class width extends TestKey {
            public static final width INSTANCE = new width();

            private width() {
                super(null, 1, null);
            }
        }

        public static final class height extends TestKey {
            public static final height INSTANCE = new height();

            private height() {
                super(null, 1, null);
            }
        }

        /**
         * textField.quality and slider.quality are two unrelated classes with two separate
         * INSTANCE objects, so the quality text field and the quality slider never share a key.
         */
        public static final class quality extends TestKey {
            public static final quality INSTANCE = new quality();

            private quality() {
                super(null, 1, null);
            }
        }
    }

    public static final class dropDown {
        public static final dropDown INSTANCE = new dropDown();

        private dropDown() {}

        public static final class extension extends TestKey {
            public static final extension INSTANCE = new extension();

            private extension() {
                super(null, 1, null);
            }
        }
    }

    public static final class slider {
        public static final slider INSTANCE = new slider();

        private slider() {}

        public static final class quality extends TestKey {
            public static final quality INSTANCE = new quality();

            private quality() {
                super(null, 1, null);
            }
        }
    }

    /**
     * The two lists extend NestedTestKey instead of TestKey and pass no constructor arguments;
     * their empty private constructors call NestedTestKey's no-argument constructor implicitly.
     */
    public static final class projectList extends NestedTestKey {
        public static final projectList INSTANCE = new projectList();

        private projectList() {}
    }

    public static final class folderList extends NestedTestKey {
        public static final folderList INSTANCE = new folderList();

        private folderList() {}
    }

    /**
     * Because each key has exactly one instance, the same key object stands for a given control in
     * any cell that uses it.
     */
    public static final class cell {
        public static final cell INSTANCE = new cell();

        private cell() {}

        public static final class textField {
            public static final textField INSTANCE = new textField();

            private textField() {}

            public static final class name extends TestKey {
                public static final name INSTANCE = new name();

                private name() {
                    super(null, 1, null);
                }
            }
        }

        /**
         * cell.button is a plain holder, unlike projects.button, which extends DynamicTestKey; the
         * two are distinct classes despite the shared name.
         */
        public static final class button {
            public static final button INSTANCE = new button();

            private button() {}

            public static final class pages extends TestKey {
                public static final pages INSTANCE = new pages();

                private pages() {
                    super(null, 1, null);
                }
            }

            public static final class options extends TestKey {
                public static final options INSTANCE = new options();

                private options() {
                    super(null, 1, null);
                }
            }

            public static final class accept extends TestKey {
                public static final accept INSTANCE = new accept();

                private accept() {
                    super(null, 1, null);
                }
            }
        }
    }
}
// endregion
