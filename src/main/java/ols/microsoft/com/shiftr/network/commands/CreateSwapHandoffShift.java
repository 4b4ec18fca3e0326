package ols.microsoft.com.shiftr.network.commands;

import ols.microsoft.com.shiftr.network.model.response.ShiftRequestResponse;

/**
 * Creates a swap or, without a receiver shift, a handoff request.
 */
public class CreateSwapHandoffShift {

    public static class JsonRequest {
        public String senderMemberId;
        public String receiverMemberId;
        public String senderShiftId;
        public String receiverShiftId;
        public String message;

        public JsonRequest(String senderMemberId, String receiverMemberId, String senderShiftId, String receiverShiftId, String message) {
            this.senderMemberId = senderMemberId;
            this.receiverMemberId = receiverMemberId;
            this.senderShiftId = senderShiftId;
            this.receiverShiftId = receiverShiftId;
            this.message = message;
        }
    }

    public static class JsonResponse {
        public ShiftRequestResponse shiftRequest;
    }
}
