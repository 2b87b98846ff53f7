package cn.sharesdk.framework;

import java.util.HashMap;

/**
 * Stand-in for ShareSDK's callback of a platform action (no registry serves ShareSDK).
 */
public interface PlatformActionListener {

	void onError(Platform platform, int action, Throwable throwable);

	void onComplete(Platform platform, int action, HashMap<String, Object> result);

	void onCancel(Platform platform, int action);
}
