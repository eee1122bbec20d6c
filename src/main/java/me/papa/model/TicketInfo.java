/*
 * Holds one ticket string behind a plain getter and setter.
 */
package me.papa.model;

public class TicketInfo {
	private String ticket;

	public String getTicket() {
		return this.ticket;
	}

	public void setTicket(String ticket) {
		this.ticket = ticket;
	}
}
