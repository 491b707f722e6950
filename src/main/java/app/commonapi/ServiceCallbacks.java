package app.commonapi;

public class ServiceCallbacks extends CommonCallbacksStub {
}
