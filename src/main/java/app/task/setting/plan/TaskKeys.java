package app.task.setting.plan;

public enum TaskKeys {
    MaxSegmentSize, Port, Protocol, ProtocolVer, TCPBufferLength, TCPLimitedRate, TCPWindowsSize, TestTime, TestType, Thread, UDPBandwidth, UDPBufferSize, UDPPacketSize
}
