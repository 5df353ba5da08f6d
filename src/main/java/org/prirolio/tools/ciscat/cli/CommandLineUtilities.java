/*
 * Singleton console helper that reads answers line by line from standard input through one shared
 * reader. It prompts for a numbered selection, for benchmark interactive values with a
 * confirm-or-repeat loop, and for SSH host, port, user, credentials and enable password before
 * connecting the current session. In both obtainInteractiveValues and connectSshSession, a
 * non-empty user property with the matching key is used instead of prompting. Answering 'q' at the
 * confirmation or SSH prompts ends the process with System.exit(0). displayHelp prints usage with
 * the launch script name chosen by operating system.
 */
package org.prirolio.tools.ciscat.cli;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.prirolio.tools.ciscat.core.InteractiveValue;
import org.prirolio.tools.ciscat.util.CiscatUtilities;
import org.prirolio.tools.ciscat.util.OperatingSystem;
import org.prirolio.tools.ciscat.util.session.RemoteSession;
import org.prirolio.tools.ciscat.util.session.SessionManager;

public class CommandLineUtilities {
	/**
	 * Created lazily by getInstance, which checks, locks on the class and checks again so that
	 * only one instance is built.
	 */
	private static CommandLineUtilities instance;
	private static Logger log = LogManager.getLogger("org.prirolio.tools.ciscat.cl");
	/**
	 * One buffered reader over System.in for every prompt; a second buffered reader could hold
	 * input already read into this one's buffer.
	 */
	private BufferedReader reader = null;
	
	private CommandLineUtilities(){
		reader = new BufferedReader(new InputStreamReader(System.in));
	}
	
	/**
	 * Closing the reader also closes System.in.
	 */
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		if(reader != null)
			reader.close();
	}

	public static CommandLineUtilities getInstance(){
		if(instance == null){
			synchronized(CommandLineUtilities.class){
				if(instance == null)
					instance = new CommandLineUtilities();
			}
		}
		return instance;
	}
	
	/**
	 * Returns the number only when it is in 1..max, else -1. For example, with max 3, "2" gives 2,
	 * while "0" or "abc" gives -1, the latter after a warning. Empty input goes to
	 * exitWithMessage, and 1 is returned if that call comes back.
	 */
	public final int getUserSelectionInt(String text, int max, boolean allowZeroSelection){
		String userInput = null;
		int selection = -1;
		
		if((userInput = getUserResponse(text)).equals("")){
			CiscatUtilities.getInstance().exitWithMessage("ERR-CLI-0014", null);
			return 1;
		}else{
			int parsed = -1;
			
			try{
				parsed = Integer.parseInt(userInput);
			}catch(NumberFormatException e){
				log.warn("CommandLineUtilities::getUserSelectionInt -- NumberFormatException: " + e.getLocalizedMessage());
			}

			if(parsed > 0 && parsed <= max){
				selection = parsed;
			}
		}
		return selection;
	}
	
	/**
	 * The prompt is printed followed by a space and a line break. End of input yields "", while an
	 * IOException leaves the result null.
	 */
	public final String getUserResponse(String text){
		String userInput = null;
		
		System.out.println(text + " ");
		try {
			if((userInput = reader.readLine()) == null){
				userInput = "";
			}
		}catch(IOException e){
			log.warn("CommandLineUtilities::getUserResponse -- IOException: " + e.getLocalizedMessage());
		}
		
		return userInput;
	}
	
	/**
	 * Presents each Interactive Value from the various Benchmarks and/or
	 * OVAL Definitions included on the console and reads a value for each
	 * one that is not already set by a user property.
	 */
	public final void obtainInteractiveValues(ArrayList interactiveValues) {
		String userInput = null;
		
		if(interactiveValues != null && interactiveValues.size() > 0){
			log.info("CommandLineUtilities::obtainInteractiveValues -- [START]");
			//Display each one of the values to the screen
			
			//WHILE until all values are sane
			//..DISPLAY each value
			//..QUERY user for an input
			//..SUBMIT a confirmation of each user input
			//..CONFIRM all values
			//..WHILE user cancels, loop again
			
			boolean allSane = false;
			// Starts at the full count and drops by one for each value satisfied by a user
			// property.
			int tweaksRequired = interactiveValues.size();
			
			//Check for user properties
			for(int i = 0; i < interactiveValues.size(); i++){
				InteractiveValue interactiveValue = (InteractiveValue)interactiveValues.get(i);
				
				String userPropValue = null;
				// The property key is the interactive value's id; an empty property counts as
				// missing.
				if((userPropValue = CiscatUtilities.getInstance().getUserProperty(interactiveValue.getId())) != null && userPropValue.length() > 0){
					tweaksRequired--;
					
					log.info("CommandLineUtilities::obtainInteractiveValues -- Found user property for interactive value @id='" + interactiveValue.getId() + "'");
					interactiveValue.setUserValue(userPropValue);
				}else{
					log.info("CommandLineUtilities::obtainInteractiveValues -- User property either not found or was an empty value");
				}
			}
			
			// When properties supplied every value, nothing is printed or asked.
			allSane = (tweaksRequired == 0) ? true : false;

			if(!allSane){
				
				log.info("CommandLineUtilities::obtainInteractiveValues -- Obtaining " + tweaksRequired +" Interactive Values...");
				System.out.println();
				// This prints the total number of values, not the number still missing. For
				// example, with 3 values of which 2 came from properties, it prints "3 values are
				// required" but asks only once.
				System.out.print(interactiveValues.size());
				if(interactiveValues.size() > 1){
					System.out.print(" values are");
				}else{
					System.out.print(" value is");
				}
				System.out.println(" required");
				
				boolean askAll = false;
				while(!allSane){
				
					for(int i = 0; i < interactiveValues.size(); i++){
						InteractiveValue interactiveValue = null;
						
						// Asks only for values still empty. After an 'n' answer every value is asked
						// again, and an empty answer keeps the value it has.
						if((interactiveValue = (InteractiveValue)interactiveValues.get(i)).getUserValue() == null || interactiveValue.getUserValue().length() == 0 || askAll){
							String question = interactiveValue.getQuestion();
							String title = interactiveValue.getTitle();
							String id = interactiveValue.getId();
							
							// Prompt text is chosen as question, then title, then id, followed by
							// the default in parentheses.
							if(question != null && question.length() > 0)
								System.out.print(question);
							else if(title != null && title.length() > 0)
								System.out.print(title);
							else
								System.out.print(id);
							System.out.print(" (" + interactiveValue.getDefaultValue() + "):");
		
							if((userInput = getUserResponse("")).length() > 0)
								interactiveValue.setUserValue(userInput);
						}
					}
					
					//Check to see if user values are
					//correct
					
					boolean sanityCheckComplete = false;
					
					// Repeats until the answer is y, empty, n or q; any other answer asks again.
					// An empty answer counts as yes. After n, askAll stays true for every later
					// pass, so all values are asked again.
					while(!sanityCheckComplete){
						userInput = null;
						if((userInput = getUserResponse("Are these values correct? (Y/n/q)")).equalsIgnoreCase("q")){
							log.info("User selected 'Quit'.  Exiting...");
							sanityCheckComplete = true;
							System.exit(0);
						}
						
						if(userInput.equalsIgnoreCase("y") || userInput.length() == 0){
							log.info("User selections complete...");
							sanityCheckComplete = true;
							allSane = true;
						}
						
						if(userInput.equalsIgnoreCase("n")){
							log.info("User selected to enter values again...");
							sanityCheckComplete = true;
							askAll = true;
						}
					}
				}
			}
		}else{
			log.info("No interactive values required...");
		}
		log.info("CommandLineUtilities::obtainInteractiveValues -- [ END ]");
	}
	
	/**
	 * The help is formatted 100 columns wide, and the examples in the footer use the script name
	 * chosen for the operating system.
	 */
	public static void displayHelp(Options options){
		log.info("Displaying CIS-CAT Help...");
		HelpFormatter help = new HelpFormatter();
		String cmdLineSyntax = null;
		
		if(OperatingSystem.isWindows())
			cmdLineSyntax = "CIS-CAT.bat";
		else
			cmdLineSyntax = "./CIS-CAT.sh";
		
		String usage = cmdLineSyntax + " [OPTIONS]";
		
		String header = "Options                                     Tip\n" +
						"-----------------------------------------------------------------------------------";
		
		StringBuilder footer = new StringBuilder();
		footer.append("Examples:\n");
		footer.append("**** SCAP 1.2 ****\n");
		footer.append(cmdLineSyntax + " -b <DS-COLLECTION-XML-FILE> -ds <DATASTREAM-ID> [-xc <XCCDF-ID>] [-p <PROFILE-ID]\n\n");
		footer.append("**** SCAP 1.1 and Prior ****\n");
		footer.append(cmdLineSyntax + " -b <BENCHMARK-XML-FILE> [-p <PROFILE-ID>]\n\n");
		footer.append("**** OVAL Definitions File ****\n");
		footer.append("**** NOTE: When executing CIS-CAT against an OVAL Definitions file, \n");
		footer.append("****       no HTML report should be created (-n), and only the OVAL \n");
		footer.append("****       Results report (-or) is applicable...\n");
		footer.append(cmdLineSyntax + " -od <OVAL-DEFINITIONS-FILE> -ov <OVAL-VARIABLES-FILE> -s -n -or\n\n");

		help.printHelp(100, usage, header, options, footer.toString());
	}
	
	/**
	 * Obtain user input for each of the required SSH variables
	 * and set them on the session's connection, then connect.
	 */
	public final boolean connectSshSession(){
		String userInput;
		int userInputInt;
		RemoteSession session;
		boolean receivedGoodPortNumber;
		
		session = SessionManager.getInstance().getSession();
		// Without a session, or when the session needs no connection, this returns true without
		// prompting.
		if(session != null && session.requiresConnection()){
			if((userInput = getUserResponseOrProperty("ssh.session.host", "Enter host name or IP (or 'q' to quit):")).equalsIgnoreCase("q")){
				log.info("User selected 'Quit'.  Exiting...");
				System.exit(0);
			}else{
				session.getConnection().setHost(userInput);
			}
			
			receivedGoodPortNumber = false;
			// Repeats until the text parses as an int. The range is not checked here, so 0 or
			// 70000 is accepted. An empty answer (also the end of input) keeps the connection's
			// port; a port property that is not a number gives no connection.
			while(!receivedGoodPortNumber){
				if((userInput = getUserResponseOrProperty("ssh.session.port", "Enter port (or 'q' to quit):")).equalsIgnoreCase("q")){
					log.info("User selected 'Quit'.  Exiting...");
					System.exit(0);
					continue;
				}
				
				try{
					userInputInt = Integer.parseInt(userInput);
					receivedGoodPortNumber = true;
					session.getConnection().setPort(userInputInt);
				}catch(NumberFormatException e){
					receivedGoodPortNumber = userInput.length() == 0;
					if(!receivedGoodPortNumber && userInput.equals(CiscatUtilities.getInstance().getUserProperty("ssh.session.port")))
						return false;
				}
			}
						
			if((userInput = getUserResponseOrProperty("ssh.session.username", "Enter user name (or 'q' to quit):")).equalsIgnoreCase("q")){
				log.info("User selected 'Quit'.  Exiting...");
				System.exit(0);
			}else{
				session.getConnection().setUsername(userInput);
			}
			
			if((userInput = getUserResponseOrProperty("ssh.session.credentials", "Enter credentials (or 'q' to quit):")).equalsIgnoreCase("q")){
				log.info("User selected 'Quit'.  Exiting...");
				System.exit(0);
			}else{
				// Credentials are turned into bytes with the platform default charset.
				session.getConnection().setCredentials(userInput.getBytes());
			}
			
			//Ask for 'enable' password if needed.
			if((userInput = getUserResponseOrProperty("ssh.session.enable", "Enter 'enable' password, if needed (or 'q' to quit):")).equalsIgnoreCase("q")){
				log.info("User selected 'Quit'.  Exiting...");
				System.exit(0);
			}else{
				String connType = null;
				// The enable answer is always requested, but it is stored only for IOS or ASA
				// sessions (compared ignoring case), on the type-specific connection. For any
				// other type it is logged and discarded.
				if((connType = session.getSessionType()).equalsIgnoreCase("IOS"))
					((org.prirolio.tools.ciscat.core.remote.ssh.ios.IosConnection)session.getConnection()).setEnablePassword(userInput.getBytes());
				else if(connType.equalsIgnoreCase("ASA"))
					((org.prirolio.tools.ciscat.core.remote.ssh.asa.AsaConnection)session.getConnection()).setEnablePassword(userInput.getBytes());
				else
					log.warn("Session Type '" + connType + "' not supported/does not require 'enable' credentials.");
			}
			
			// A connection failure is only logged; the result comes from isConnected afterwards.
			try {
				session.connect();
			} catch (Exception e) {
				log.info("CommandLineUtilities::connectSshSession -- Exception connecting session ", e);
			}
			return session.getConnection().isConnected();
		}
		return true;
	}
	
	/**
	 * Delegates to the session manager's disconnect.
	 */
	public static void disconnectSshSession(){
		SessionManager.getInstance().disconnect();
	}
	
	/**
	 * A non-empty property wins. An empty or missing one falls back to the console prompt.
	 */
	private String getUserResponseOrProperty(String property, String message){
		String response = null;
		
		if((response = CiscatUtilities.getInstance().getUserProperty(property)) != null && response.length() != 0)
			return response;
		
		return getUserResponse(message);
	}
}
