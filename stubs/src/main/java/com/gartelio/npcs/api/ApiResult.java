// Stand-in for the NPC mod's API: the result of an API request.
package com.gartelio.npcs.api;

import java.util.UUID;

public record ApiResult(Status status, String message, UUID id) {
    public enum Status { OK, REFUSED, BUSY, DUPLICATE }

    public boolean ok() { return status == Status.OK; }

    public static ApiResult ok(String message, UUID id) { return new ApiResult(Status.OK, message, id); }

    public static ApiResult fail(Status status, String message) { return new ApiResult(status, message, null); }
}
