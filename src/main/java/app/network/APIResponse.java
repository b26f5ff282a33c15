package app.network;

/** The result of a DataRequestClient call; the client only constructs it. */
public class APIResponse {
}
