/*
 * Declares an empty public class in the loader package, with no members.
 */
package callara.client.android.petstar.loader;

public class DataLoader {

}
