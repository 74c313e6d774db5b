/*
 * Drives a small test: its options throw and print an exception, write a SEVERE log record, or
 * call the native method atp. Command-line letters are mapped to options and the whole argument
 * list is replayed five times. With no arguments, an interactive menu runs until q is entered.
 */
package com.melvelio;

import java.util.Scanner;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Tester {
	private static final Logger logger = Logger.getLogger(Tester.class.getName());

	public static native void atp();

	public static void main(String[] args) {
		if (args.length > 0) {
			// Each pass handles every argument and then sleeps 2 seconds, so the five passes take
			// about ten seconds.
			for (int i = 0; i < 5; i++) {
				for (String arg : args) {
					// "all" becomes "-eln", which runs options 1, 2 and 3 in that order.
					if (arg.equals("all"))
						arg = "-eln";

					// A dash argument maps each letter that follows the dash; any other argument
					// maps only its first character.
					if (arg.charAt(0) == '-') {
						for (int j = 1; j < arg.length(); j++) {
							handleOption(toOptionKey(arg.charAt(j)));
						}
					} else {
						handleOption(toOptionKey(arg.charAt(0)));
					}
				}

				try {
					Thread.sleep(2000);
				} catch (InterruptedException x) {
					x.printStackTrace();
				}
			}
		} else {

			Scanner scanner = new Scanner(System.in);
			printMenu();

			while (true) {
				String line = scanner.nextLine();
				char option;
				try {
					// An empty line makes charAt throw; the input is reported as invalid and the
					// menu is shown again.
					option = line.charAt(0);
				} catch (Exception x) {
					System.out.println("Invalid input");
					printMenu();
					continue;
				}

				boolean success = handleOption(option);
				if (!success)
					break;
				printMenu();
			}

			try {
				scanner.close();
			} catch (Exception x) {
				// ignore
			}
		}
	}

	private static boolean handleOption(char key) {
		try {
			switch (key) {
			case '1':
				throw new NullPointerException();
			case '2':
				logger.log(Level.SEVERE, "Logged");
				return true;
			case '3':
				try {
					atp();
				} catch (UnsatisfiedLinkError x) {
					System.out.println("ERROR: agent could not be linked");
				}
				return true;
			case 'q':
				return false;
			default:
				return true;
			}
		} catch (Exception x) {
			System.out.println(x);
			return true;
		}
	}

	private static char toOptionKey(char key) {
		switch (key) {
		case 'e':
			return '1';
		case 'l':
			return '2';
		case 'n':
			return '3';
		default:
			// Unknown letters map to 0, which handleOption ignores. No letter maps to q, so
			// argument mode always runs all five passes.
			return 0;
		}
	}

	private static void printMenu() {
		System.out.println();
		System.out.println("Select an option:");
		System.out.println("1: Throw an exception");
		System.out.println("2: Write to log");
		System.out.println("3: Verify Melvelio Agent");
		System.out.println("q: Quit");
	}
}
