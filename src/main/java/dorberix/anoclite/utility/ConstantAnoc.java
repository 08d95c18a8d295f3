package dorberix.anoclite.utility;

/**
 * Has no members yet.
 */
public class ConstantAnoc {

}
