package com.torravik.ly.speakService;

/**
 * List of valid commands that can be executed
 * L_COMMAND: List of valid commands
 * CONFIRM: List of valid confirmation commands
 *
 */
public class CommandList {
	/**
	 * lCommandToId and confirmToId match by array position, so reordering these entries changes
	 * which Command each phrase gives.
	 */
	public static final String[] L_COMMAND = {"call back", "repeat", "repeat message", "no action", "send response", "send message", "reply", "respond", "help", "cancel", "disable voice commands", "auto respond"};
	public static final String[] CONFIRM = {"try again", "send message", "cancel", "edit text"};
	
	public static enum Command {ERR,CALL_BACK,REPEAT,NO_ACTION,REPLY,
							HELP,CANCEL,DISABLE,AUTO_RESPOND,TRY_AGAIN,SEND_MESSAGE};
	
	//Takes a string and converts it to a defined constant
	public static Command lCommandToId(String lCommand) {
		// The match is exact and case-sensitive, and anything unmatched gives ERR. Four phrases
		// give REPLY. A null argument throws NullPointerException.
		return (lCommand.equals(L_COMMAND[0]) ? Command.CALL_BACK:
		(lCommand.equals(L_COMMAND[1]) ? Command.REPEAT:
		(lCommand.equals(L_COMMAND[2]) ? Command.REPEAT:
		(lCommand.equals(L_COMMAND[3]) ? Command.NO_ACTION:
		(lCommand.equals(L_COMMAND[4]) ? Command.REPLY:
		(lCommand.equals(L_COMMAND[5]) ? Command.REPLY:
		(lCommand.equals(L_COMMAND[6]) ? Command.REPLY:
		(lCommand.equals(L_COMMAND[7]) ? Command.REPLY:
		(lCommand.equals(L_COMMAND[8]) ? Command.HELP:
		(lCommand.equals(L_COMMAND[9]) ? Command.CANCEL:
		(lCommand.equals(L_COMMAND[10]) ? Command.DISABLE:
		(lCommand.equals(L_COMMAND[11]) ? Command.AUTO_RESPOND:
				 Command.ERR
		))))))))))));
	}
	
	
	//Takes a string and converts it to a defined constant		
	public static Command confirmToId(String confirm) {
		// "edit text" gives TRY_AGAIN, the same as "try again".
		return (confirm.equals(CONFIRM[0]) ? Command.TRY_AGAIN :
			   (confirm.equals(CONFIRM[1]) ? Command.SEND_MESSAGE :
			   (confirm.equals(CONFIRM[2]) ? Command.CANCEL:
			   (confirm.equals(CONFIRM[3]) ? Command.TRY_AGAIN : Command.ERR))));
	}
}
