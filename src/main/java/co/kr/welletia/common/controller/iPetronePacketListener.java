/*
 * Callback interface that receives two kinds of raw byte buffers.
 */
package co.kr.welletia.common.controller;

public interface iPetronePacketListener
{
	void recvUpdateInformation(byte[] buffer);
	void recvUpdateLookup(byte[] buffer);
}
