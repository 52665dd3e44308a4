/*
 * Stress-tests one MSR device: it is opened and claimed once, then two threads switch the same
 * shared MSR instance on and off at the same time, and it is released and closed at the end.
 * Initialise must run before the toggling and eXit after it.
 */
package com.solralio.javapos.test;

import jpos.JposException;
import jpos.MSR;
import jpos.events.DataEvent;
import jpos.events.DataListener;

public class MSREnableTest implements DataListener {

	private MSR msr = null;

	public void dataOccurred(DataEvent arg0) {
		
	}

	
	public MSREnableTest() {
		msr = new MSR();
		
	}

	public void Initialise() {
		try {
			msr.open("vf.MX8xx.MSRService.mx8xx");
			// The claim waits up to 1000 milliseconds for exclusive access to the device.
			msr.claim(1000);
			msr.setTracksToRead(7);	
		}
		catch (JposException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Runs 100 times while taskDisable runs on the other thread, so the device's final enabled
	 * state depends on how the two threads interleave.
	 */
	public void taskEnable() {		
		try {
			msr.setDeviceEnabled(true);
			try {
				Thread.sleep(5);
			}
			catch(InterruptedException e) {
				e.printStackTrace();
			}
		}
		catch(JposException e) {
			e.printStackTrace();
		}
		System.out.println("comes out of taskEnable");
		
	}
	
	public void taskDisable() {
		System.out.println("comes into taskDisable");	
		try {
			msr.setDeviceEnabled(false);
			
		} catch (JposException e) {
			e.printStackTrace();
		}
	}
	
	public void eXit() {		
		try {			
			// The device is released before it is closed.
			msr.release();
			msr.close();		
		}
		catch (JposException e) {		
			e.printStackTrace();
		}
		
	}
	
	public static void main(String[] args) {
		System.out.println("Starting process.....");
		final MSREnableTest msrt = new MSREnableTest(); 
		msrt.Initialise();
		Thread t1 = new Thread(new Runnable() {
			@Override
			public void run() {
				for (int i = 0 ; i < 100; i++)
					msrt.taskEnable();
				
			}
		});
		Thread t2 = new Thread(new Runnable() {
			@Override
			public void run() {
				for (int i = 0 ; i < 100; i++)
					msrt.taskDisable();
				
			}
		});
		t1.setName("78");
		t2.setName("79");
		t1.start();
		t2.start();
		
		try {
			// Wait for both threads to finish toggling before exit runs.
			t1.join();
			t2.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		msrt.eXit();
		System.exit(0);
	}

}
