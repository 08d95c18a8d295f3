/*
 * Strips leading and trailing slashes, then collapses each run of Constant.CHARACTER_SEPARATOR
 * into one, e.g. "//a/b/" gives "a/b". A null value throws a NullPointerException.
 */
package dorberix.anoclite.utility;

public class StringUtility {
    public static String trimSlash(String value) {
        value = value.replaceAll("/+$", "").replaceAll("^/+", "");
        StringBuilder returnString = new StringBuilder();
        boolean previousIsSlash = false;
        for(int i = 0; i < value.length(); i++) {
            char currentValue = value.charAt(i);
            if(String.valueOf(currentValue).equals(Constant.CHARACTER_SEPARATOR)) {
                if(!previousIsSlash) {
                    returnString.append(currentValue);
                    previousIsSlash = true;
                }
            } else {
                returnString.append(currentValue);
                previousIsSlash = false;
            }
        }

        return returnString.toString();
    }
}
