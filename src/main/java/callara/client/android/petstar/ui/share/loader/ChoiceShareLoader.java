/*
 * Declares an empty public class with no fields, constructors or methods.
 */
package callara.client.android.petstar.ui.share.loader;

public class ChoiceShareLoader {
}
