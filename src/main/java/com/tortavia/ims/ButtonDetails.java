package com.tortavia.ims;

/**
 * One action row of the contact screen: its label and the drawable shown beside it.
 */
public class ButtonDetails {
	private String label;
	private int imageSource;

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public int getImageSource() {
		return imageSource;
	}

	public void setImageSource(int imageSource) {
		this.imageSource = imageSource;
	}
}
