/*
 * Stand-in for Ketai's ketai.ui.KetaiList, which no registry serves here. The sketch only declares
 * a field of this type, so the class is empty.
 */
package ketai.ui;

/**
 * Ketai's KetaiList is a list view with constructors; this stub declares nothing.
 */
public class KetaiList {
}
