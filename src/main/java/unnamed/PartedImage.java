package unnamed;

import javax.microedition.lcdui.Image;

public final class PartedImage extends MovingSprite
{
	public int index;
	//图片的名称
	public String imageName = null;
	//图片的描述，需要再显示图片的时候输出的说明，就是图片的描述
	private String[] parts = null;

	public PartedImage(String name, int index, Image image, String description)
	{
		super(name + "_" + index, image, image.getWidth(), image.getHeight());
		this.index = index;
		this.imageName = name;
		if (description != null && description.length() > 1) {
			this.parts = ByteUtil.split(this.stripControlChars(description), ';');
			for(int i = 0; i < this.parts.length; i++) {
				this.parts[i] = this.parts[i].trim();
			}
		}

	}

	private String stripControlChars(String text)
	{
		String result = "";

		for(int i = 0; i < text.length(); i++)
			if(text.charAt(i) != '\u0000' && text.charAt(i) != '\n' && text.charAt(i) != '\r')
				result += text.charAt(i);

		return result;
	}

	public final String getName() { return this.imageName; }

	public final int getPartCount() {
		return this.parts == null ? 0 : this.parts.length;
	}
	public final String getPart(int index) {
		return this.parts == null ? null : this.parts[index];
	}
}
