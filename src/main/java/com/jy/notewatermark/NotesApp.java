/*
 * Two fixed instances, each pairing a package name with string resources for its label and its
 * export action. ALL holds them in an immutable list, NOTES first, then PAPER.
 */
package com.jy.notewatermark;

import java.util.List;

/** One of the two notes apps whose footer the module changes. */
final class NotesApp {
    static final NotesApp NOTES = new NotesApp("com.coloros.note", R.string.app_notes, R.string.export_action_notes);
    static final NotesApp PAPER = new NotesApp("com.oneplus.note", R.string.app_paper, R.string.export_action_paper);
    static final List<NotesApp> ALL = List.of(NOTES, PAPER);

    final String pkg;
    final int label;
    final int exportAction;

    private NotesApp(String pkg, int label, int exportAction) {
        this.pkg = pkg;
        this.label = label;
        this.exportAction = exportAction;
    }
}
