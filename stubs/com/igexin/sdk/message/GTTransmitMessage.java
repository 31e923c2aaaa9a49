// 替代个推 (Getui) SDK 的 GTTransmitMessage (stand-in)：透传消息，GTIntentService.onReceiveMessageData 收到的推送内容
package com.igexin.sdk.message;

public class GTTransmitMessage {
	private final byte[] payload;

	public GTTransmitMessage(byte[] payload) {
		this.payload = payload;
	}

	public byte[] getPayload() {
		return payload;
	}
}
