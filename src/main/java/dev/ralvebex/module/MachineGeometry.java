/*
 * Builds model transforms for machine modules in sixteenth-of-a-block units. These are a per-kind
 * body offset, the pose of the moving part at a given progress, and the model height used for
 * collision boxes. Each moving pose translates to a pivot, rotates, and translates back.
 */
package dev.ralvebex.module;

import org.joml.Matrix4f;

/** Shared transforms for pixel-scale machine models. */
public final class MachineGeometry {
	private MachineGeometry() {}

	/** Offset of the model body for each kind. */
	public static Matrix4f body(UltraModules.Kind kind) {
		return switch (kind) {
			case ROTARY -> new Matrix4f().translation(-5 / 16f, 0, -5 / 16f);
			case ROTARY_GROUP -> new Matrix4f().translation(-5 / 16f, 0, -3 / 16f);
			case LEVER -> new Matrix4f().translation(-5 / 16f, 0, -5 / 16f);
			default -> new Matrix4f();
		};
	}

	/** Local transform for movable parts; progress is clamped to [0, 1]. */
	public static Matrix4f moving(UltraModules.Kind kind, float progress) {
		progress = Math.clamp(progress, 0, 1);
		// Full progress is 300 degrees for rotary kinds.
		if (kind.rotary()) return rotaryDegrees(kind, progress * 300f);

		var matrix = body(kind);
		float x = kind == UltraModules.Kind.LEVER ? 16.2f / 32 : 0.5f;
		// Levers pivot near their base and tilt at most 22.5 degrees; other non-rotary kinds turn
		// up to 300 degrees about Z.
		float y = kind == UltraModules.Kind.LEVER ? 6 / 32f : 12 / 32f;
		matrix.translate(x, y, 0.5f);
		if (kind == UltraModules.Kind.ROTARY) matrix.rotateY((float) Math.toRadians(progress * 300f));
		else matrix.rotateZ((float) Math.toRadians(progress * (kind == UltraModules.Kind.LEVER ? -22.5f : 300f)));
		return matrix.translate(-x, -y, -0.5f);
	}

	/** Rotates the body about its pivot by the given angle in degrees. */
	public static Matrix4f rotaryDegrees(UltraModules.Kind kind, double degrees) {
		float pivotY = kind == UltraModules.Kind.ROTARY_GROUP ? 8 / 32f : 10 / 32f;
		var matrix = body(kind).translate(0.5f, pivotY, 0.5f);
		// Reducing modulo 360 keeps the angle under one turn. ROTARY spins about the vertical axis
		// and other kinds spin about Z.
		var radians = (float) Math.toRadians(degrees % 360.0);
		if (kind == UltraModules.Kind.ROTARY) matrix.rotateY(radians);
		else matrix.rotateZ(radians);
		return matrix.translate(-0.5f, -pivotY, -0.5f);
	}

	/**
	 * Heights are in pixels; MachineModule builds each kind's collision box from this value.
	 */
	public static int height(UltraModules.Kind kind) {
		return switch (kind) {
			case ROTARY -> 9;
			case ROTARY_GROUP -> 9;
			case LEVER -> 13;
			case AIRCRAFT_LEVER -> 7;
			case PEDAL -> 5;
			case PEDAL_2, PEDAL_3 -> 8;
			case FLIGHT_YOKE -> 23;
			case STEERING -> 9;
			default -> 6;
		};
	}
}
