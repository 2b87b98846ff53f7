package cn.sharesdk.framework;

/**
 * Stand-in for ShareSDK's platform type (no registry serves ShareSDK): the app only names it in
 * its third-party login listener.
 */
public class Platform {
}
