/*
 * FileProvider subclass with no members of its own; all behaviour comes from FileProvider.
 */
package watch.gear.discountwallet;

import androidx.core.content.FileProvider;

public class GearFileProvider extends FileProvider {

}
