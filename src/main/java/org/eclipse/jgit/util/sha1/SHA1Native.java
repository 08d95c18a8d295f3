/*
 * Implements SHA1 by passing every call through to a MessageDigest from
 * Constants.newMessageDigest. Collision detection is not done here: setDetectCollision is ignored
 * and hasCollision always returns false.
 */
package org.eclipse.jgit.util.sha1;

import java.security.MessageDigest;

import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.MutableObjectId;
import org.eclipse.jgit.lib.ObjectId;

class SHA1Native extends SHA1 {
	private final MessageDigest md;

	SHA1Native() {
		md = Constants.newMessageDigest();
	}

	@Override
	public void digest(MutableObjectId id) {
		// MessageDigest.digest() finishes the hash and resets the digest, so later updates start a
		// new hash; the same holds for digest() and toObjectId().
		id.fromRaw(md.digest());
	}

	@Override
	public byte[] digest() {
		return md.digest();
	}

	@Override
	public boolean hasCollision() {
		return false;
	}

	@Override
	public SHA1 reset() {
		md.reset();
		return this;
	}

	@Override
	public SHA1 setDetectCollision(boolean detect) {
		return this;
	}

	@Override
	public ObjectId toObjectId() {
		return ObjectId.fromRaw(md.digest());
	}

	@Override
	public void update(byte b) {
		md.update(b);
	}

	@Override
	public void update(byte[] in) {
		md.update(in);
	}

	@Override
	public void update(byte[] in, int p, int n) {
		md.update(in, p, n);
	}

}
