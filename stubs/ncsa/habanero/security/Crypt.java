package ncsa.habanero.security;

import java.security.SecureRandom;

import org.apache.commons.codec.digest.UnixCrypt;

/**
 * Stand-in for the Habanero Crypt class, which no registry serves: Unix crypt(3), handed on to
 * commons-codec's UnixCrypt.
 */
public class Crypt {
	private static final String SALT_CHARS =
		"./0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
	private static final SecureRandom random = new SecureRandom();

	/** crypt(3) of password with a two-character salt; the result starts with the salt. */
	public static String crypt(String salt, String password) {
		return UnixCrypt.crypt(password, salt);
	}

	/** Two random characters of [./0-9A-Za-z]. */
	public static String randomSalt() {
		return "" + SALT_CHARS.charAt(random.nextInt(SALT_CHARS.length())) + SALT_CHARS.charAt(random.nextInt(SALT_CHARS.length()));
	}
}
