package mie_u.mach.robot.mazeplane;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
