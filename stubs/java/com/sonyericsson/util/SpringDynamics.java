/*
 * Stand-in for com.sonyericsson.util.SpringDynamics (Sony Ericsson "one finger zoom" tutorial code),
 * written from the calls in com.sonyericsson.zoom.DynamicZoomControl: a position moving with
 * friction, pulled back by a damped spring while it is outside [min, max].
 */
package com.sonyericsson.util;

public class SpringDynamics {
	private float mPosition;
	private float mVelocity;
	private long mLastTime;
	private float mMinPosition = -Float.MAX_VALUE;
	private float mMaxPosition = Float.MAX_VALUE;
	private float mFriction;
	private float mStiffness;
	/** Damping coefficient; the damping ratio given to setSpring times the critical damping. */
	private float mDamping;

	/** Velocity lost per second, as a fraction of the velocity. */
	public void setFriction(float friction) {
		mFriction = friction;
	}

	/** Damping 1 is critical damping: the position returns to the limit without overshooting. */
	public void setSpring(float stiffness, float damping) {
		mStiffness = stiffness;
		mDamping = damping * 2 * (float) Math.sqrt(stiffness);
	}

	public void setState(float position, float velocity, long now) {
		mPosition = position;
		mVelocity = velocity;
		mLastTime = now;
	}

	public void setMinPosition(float minPosition) {
		mMinPosition = minPosition;
	}

	public void setMaxPosition(float maxPosition) {
		mMaxPosition = maxPosition;
	}

	public float getPosition() {
		return mPosition;
	}

	/** Advances to now (uptime ms) in steps of at most 10 ms; a gap over half a second counts as half a second. */
	public void update(long now) {
		float t = Math.min((now - mLastTime) / 1000f, 0.5f);
		mLastTime = now;
		while (t > 0) {
			final float dt = Math.min(t, 0.01f);
			t -= dt;
			float a = -mFriction * mVelocity;
			if (mPosition > mMaxPosition) {
				a -= mStiffness * (mPosition - mMaxPosition) + mDamping * mVelocity;
			} else if (mPosition < mMinPosition) {
				a -= mStiffness * (mPosition - mMinPosition) + mDamping * mVelocity;
			}
			mVelocity += a * dt;
			mPosition += mVelocity * dt;
		}
	}

	public boolean isAtRest(float velocityTolerance, float positionTolerance) {
		return Math.abs(mVelocity) < velocityTolerance
				&& mPosition > mMinPosition - positionTolerance
				&& mPosition < mMaxPosition + positionTolerance;
	}
}
