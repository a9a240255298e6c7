/*
 * Shows either the settings menu (id 600) or one of four on/off settings pages (308, 601, 702,
 * 803), chosen by the id held in flags. update builds the widgets for the current id. handle
 * reacts to messages: on the menu, code 51 opens the chosen page; on a page, code 11 acts on the
 * selected option and code 20 closes the result dialog and rebuilds the page. Each toggle flips a
 * field on the object from getPreferences, sends a packet through getNetwork and reports the
 * outcome in a dialog whose eventCode is set to 20.
 */
package unnamed;

public final class ToggleScreen extends ComponentPanel
{
	/**
	 * Rectangle for the current dialog; it is replaced on every update and for every result or
	 * help dialog.
	 */
	private Rect mainPanel;
	private Rect subPanel;
	/**
	 * Either the page's prompt or, after a selection, the result or help dialog; handle removes
	 * whichever one is current when code 20 arrives.
	 */
	private PagedText dialog;
	/**
	 * Three-option list on a settings page or four-option list on the menu; its selected id drives
	 * every branch of handle.
	 */
	private ItemList optionList;
	    
	public ToggleScreen(int id)
	{
		super(id);        
	}
	
	/**
	 * Also called from handle after a dialog closes, so it recreates both widgets from scratch.
	 * The prompt and the first option's label are read from the current preference fields, so they
	 * show any toggle that has just been made.
	 */
	public final void update()
	{
		switch(flags)
		{
		case 308: // PK开关
			// The four settings pages share one layout: a message area from layoutCapR and a list
			// area from layoutCapT, both turned into rectangles by createBoxFromArray, so each
			// array's length decides how the box is placed.
			mainPanel = createBoxFromArray(LayoutTable.layoutCapR);
			subPanel = createBoxFromArray(LayoutTable.layoutCapT);
			dialog = new PagedText(mainPanel, true, false, LayoutTable.layoutCapS);
			optionList = new ItemList(subPanel, LayoutTable.layoutCapU, 1, 10);
			dialog.setMode(1);
			dialog.setText("\u60a8\u5df2\u7ecf" + (getPreferences().flag ? "\u6253\u5f00" : "\u5173\u95ed") + "PK\u5f00\u5173,\u8981\u66f4\u6539\u5417?");
			// Option 1's label offers the opposite of the current state; option 2 opens help and
			// option 3 returns to the menu, matching the ids that handle checks.
			optionList.addItem(1, (getPreferences().flag ? "  \u5173\u95ed" : "  \u6253\u5f00"));
			optionList.addItem(2, "  \u8bf4\u660e");
			optionList.addItem(3, "  \u8fd4\u56de");
			// The prompt is added as a plain child, while the list is the widget that gets
			// activated.
			addChild(dialog);
			addAndActivate(optionList);
			break;
		case 600: // 主菜单
			// Menu: a centred 120x130 list; in handle, ids 1 to 4 open pages 308, 702, 601 and 803
			// in that order.
			optionList = new ItemList(createCenteredBox(120, 130), null, 50);
			optionList.addItem(1, "PK  \u5f00\u5173");
			optionList.addItem(2, "\u4ea4\u6613\u5f00\u5173");
			optionList.addItem(3, "\u7fa4\u804a\u8bbe\u5b9a");
			optionList.addItem(4, "\u540d\u7247\u8bbe\u7f6e");
			addAndActivate(optionList);
			break;
		case 601: // 群聊设定
			mainPanel = createBoxFromArray(LayoutTable.layoutCapR);
			subPanel = createBoxFromArray(LayoutTable.layoutCapT);
			dialog = new PagedText(mainPanel, true, false, LayoutTable.layoutCapS);
			optionList = new ItemList(subPanel, LayoutTable.layoutCapU, 1, 10);
			dialog.setMode(1);
			dialog.setText("\u60a8\u5df2\u7ecf\u8bbe\u5b9a" + (getPreferences().autoReceiveChat ? "\u81ea\u52a8" : "\u62d2\u7edd") + "\u63a5\u6536\u7fa4\u804a\u4fe1\u606f,\u9700\u8981\u66f4\u6539\u5417?");
			// Same pattern as the PK page, but driven by autoReceiveChat.
			optionList.addItem(1, (getPreferences().autoReceiveChat ? "  \u62d2\u7edd" : "  \u63a5\u6536"));
			optionList.addItem(2, "  \u8bf4\u660e");
			optionList.addItem(3, "  \u8fd4\u56de");
			addChild(dialog);
			addAndActivate(optionList);
			break;
		case 702: // 交易开关
			mainPanel = createBoxFromArray(LayoutTable.layoutCapR);
			subPanel = createBoxFromArray(LayoutTable.layoutCapT);
			dialog = new PagedText(mainPanel, true, false, LayoutTable.layoutCapS);
			optionList = new ItemList(subPanel, LayoutTable.layoutCapU, 1, 10);
			dialog.setMode(1);
			// Unlike pages 308 and 601, this page chooses between two whole prompts instead of
			// splicing one word into a single prompt.
			if(getPreferences().acceptTrades)
			{
				dialog.setText("\u60a8\u5df2\u7ecf\u201c\u63a5\u53d7\u201d\u5176\u4ed6\u7528\u6237\u7684\u4ea4\u6613,\u8981\u62d2\u7edd\u4e48?");
			}
			else
			{
				dialog.setText("\u60a8\u5df2\u7ecf\u201c\u62d2\u7edd\u201d\u5176\u4ed6\u7528\u6237\u7684\u4ea4\u6613,\u8981\u63a5\u53d7\u4e48?");
			}
			optionList.addItem(1, getPreferences().acceptTrades ? "  \u62d2\u7edd" : "  \u63a5\u53d7");
			optionList.addItem(2, "  \u8bf4\u660e");
			optionList.addItem(3, "  \u8fd4\u56de");
			addChild(dialog);
			addAndActivate(optionList);
			break;
		case 803: // 名片设置
			mainPanel = createBoxFromArray(LayoutTable.layoutCapR);
			subPanel = createBoxFromArray(LayoutTable.layoutCapT);
			dialog = new PagedText(mainPanel, true, false, LayoutTable.layoutCapS);
			optionList = new ItemList(subPanel, LayoutTable.layoutCapU, 1, 10);
			dialog.setMode(1);
			// Same two-prompt pattern as the trade page, driven by acceptCardSwap.
			if(getPreferences().acceptCardSwap)
			{
				dialog.setText("\u60a8\u5df2\u7ecf\u201c\u63a5\u53d7\u201d\u5176\u4ed6\u7528\u6237\u7684\u540d\u7247\u4ea4\u6362\u9080\u8bf7\uff0c\u8981\u62d2\u7edd\u4e48?");
			}
			else
			{
				dialog.setText("\u60a8\u5df2\u7ecf\u201c\u62d2\u7edd\u201d\u5176\u4ed6\u7528\u6237\u7684\u540d\u7247\u4ea4\u6362\u9080\u8bf7\uff0c\u8981\u63a5\u53d7\u4e48?");			
			}
			optionList.addItem(1, getPreferences().acceptCardSwap ? "  \u62d2\u7edd" : "  \u63a5\u53d7");
			optionList.addItem(2, "  \u8bf4\u660e");
			optionList.addItem(3, "  \u8fd4\u56de");
			addChild(dialog);
			addAndActivate(optionList);
			break;
		}
	}
	
	public final void handle(Message message) {
		// The whole dispatch runs inside this try, so a failing send or layout call stops the
		// branch part-way, and any steps already done stay in place.
		try {
		switch(flags)
		{
		case 308: // PK开关
			// Code 11 acts on the selected option. Both widgets are removed first, and a centred
			// 140x80 result dialog using layoutCapV is prepared; the help branch replaces it with
			// a larger one.
			if(message.code == 11) {
				removeChild(optionList);
				removeChild(dialog);
				mainPanel = createCenteredBox(140, 80);
				dialog = new PagedText(mainPanel, true, true, LayoutTable.layoutCapV);
				dialog.setMode(1);
				dialog.eventCode = 20;
				// optionList has just been removed from the screen, but the object still holds the
				// selection read here. Option 1 turns PK on without any check. Turning it off
				// needs getCrime() below AppState.maxItems; otherwise flag stays true and the
				// dialog reports the limit. Each change sends buildSlotChange with 1 or 0 and both
				// entries of getPosition().
				if(optionList.getSelectedId() == 1) {
					if(!getPreferences().flag) {
						getPreferences().flag = true;
						getNetwork().send(PacketBuilder.buildSlotChange(1, getPreferences().getPosition()[0], getPreferences().getPosition()[1]));
						dialog.setText("PK\u5f00\u5173\u5df2\u88ab\u6253\u5f00\u3002");
					} else if(getPreferences().getCrime() < AppState.maxItems) {
						if(getPreferences().flag) {
							getPreferences().flag = false;
							getNetwork().send(PacketBuilder.buildSlotChange(0, getPreferences().getPosition()[0], getPreferences().getPosition()[1]));
						}
						dialog.setText("PK\u5f00\u5173\u5df2\u5173\u95ed\u3002");	
					} else {
						dialog.setText("\u60a8\u7684\u7f6a\u6076\u5ea6\u5df2\u8d85\u8fc7" + AppState.maxItems + "\uff0c\u56e0\u6b64PK\u5f00\u5173\u65e0\u6cd5\u5173\u95ed\u3002");
					}
					// The result dialog is activated on its own; the page is rebuilt only when
					// code 20 comes back.
					addAndActivate(dialog);
					// This break leaves the switch, so the selected-id checks below are skipped.
					break;
				}
				
				// Help: a 160x160 dialog using layoutCapW replaces the prepared result dialog. Its
				// eventCode is also 20, so it is dismissed through the same branch as a result.
				if(optionList.getSelectedId() == 2) {
					mainPanel = createCenteredBox(160, 160);
					dialog = new PagedText(mainPanel, true, true, LayoutTable.layoutCapW);
					dialog.setMode(1);
					dialog.eventCode = 20;
					dialog.setText("\u8bf4\u660e\uff1aPK\u5f00\u5173\u5f00\u542f\u624d\u80fd\u548c\u5176\u4ed6\u73a9\u5bb6\u8fdb\u884c\u6218\u6597\uff0c\u5e76\u4e14\u5728\u6253\u8d25\u602a\u7269\u540e\u53ef\u83b7\u5f97\u66f4\u591a\u7ecf\u9a8c\u7684\u5956\u52b1\u3002\n" +
							"\u6ce8\u610f\uff1a\n" +
							"1.\u4e0e\u5176\u4ed6\u73a9\u5bb6\u6218\u6597\u4e2d\u5982\u679c\u73a9\u5bb6\u89d2\u8272\u6b7b\u4ea1\uff0c\u5219\u6709\u4e00\u5b9a\u51e0\u7387\u4e22\u5931\u643a\u5e26\u7684\u5361\u7247\u3002\n" +
							"2.\u89d2\u8272\u7f6a\u6076\u5ea6\u79ef\u7d2f\u8fc7\u591a\u5219\u7981\u6b62\u5173\u95edPK\u5f00\u5173\u3002\n" +
							"3.\u67e5\u770b\u5730\u56fe\u73a9\u5bb6\u5217\u8868\u65f6,\u5c06\u6839\u636e\u7f6a\u6076\u5ea6\u9ad8\u4f4e\u4ee5\u7ea2\u8272\u3001\u9ec4\u8272\u3001\u767d\u8272\u663e\u793a\u7528\u6237\u540d\u3002");

					addAndActivate(dialog);
					break;
				}

				// Back: removeScreen is called with true, then a new menu screen, id 600, replaces
				// this one.
				if(optionList.getSelectedId() == 3) {
					area.removeScreen(this, true);
					area.replaceScreen(new ToggleScreen(600));
				}
			} else if(message.code == 20) {
				removeChild(dialog);
				update();
			}
			break;
		case 600:
			// Code 51 is the menu's choice: this screen is removed with false before the chosen
			// page replaces it, and an id outside 1 to 4 only removes it.
			if(message.code == 51) {
				area.removeScreen(this, false);
				if(optionList.getSelectedId() == 1) {
					area.replaceScreen(new ToggleScreen(308));
				} else if(optionList.getSelectedId() == 2) {
					area.replaceScreen(new ToggleScreen(702));
				} else if(optionList.getSelectedId() == 3) {
					area.replaceScreen(new ToggleScreen(601));
				} else if(optionList.getSelectedId() == 4) {
					area.replaceScreen(new ToggleScreen(803));
				}
			}
			break;
		case 601: // 群聊设定
			if(message.code == 11) {
				removeChild(optionList);
				removeChild(dialog);
				mainPanel = createCenteredBox(140, 80);
				dialog = new PagedText(mainPanel, true, true, LayoutTable.layoutCapV);
				dialog.setMode(1);
				dialog.eventCode = 20;
				// The group-chat toggle has no precondition in either direction. It sends
				// buildPetCommand with the new value (0 off, 1 on) and the position pair.
				if(optionList.getSelectedId() == 1) {
					if(getPreferences().autoReceiveChat) {
						getPreferences().autoReceiveChat  = false;
						
						getNetwork().send(PacketBuilder.buildPetCommand(0, getPreferences().getPosition()[0], getPreferences().getPosition()[1]));
						
						dialog.setText("\u5df2\u8bbe\u5b9a\u62d2\u7edd\u63a5\u53d7\u7fa4\u804a\u4fe1\u606f\u3002");
					} else {
						getPreferences().autoReceiveChat  = true;

						getNetwork().send(PacketBuilder.buildPetCommand(1, getPreferences().getPosition()[0], getPreferences().getPosition()[1]));

						dialog.setText("\u5df2\u8bbe\u5b9a\u81ea\u52a8\u63a5\u6536\u7fa4\u804a\u4fe1\u606f\u3002");
					}
					addAndActivate(dialog);
					break;
				}
				
				if(optionList.getSelectedId() == 2) {
					mainPanel = createCenteredBox(160, 160);
					dialog = new PagedText(mainPanel, true, true, LayoutTable.layoutCapW);
					dialog.setMode(1);
					dialog.eventCode = 20;
					dialog.setText("\u8bf4\u660e\uff1a\u8bbe\u5b9a\u81ea\u52a8\u63a5\u6536\u7fa4\u804a\u4fe1\u606f\u540e\uff0c\u5176\u4ed6\u73a9\u5bb6\u7684\u558a\u8bdd\u4fe1\u606f\u624d\u4f1a\u5728\u5c4f\u5e55\u4e0a\u65b9\u6eda\u52a8\u3002\u5982\u679c\u62d2\u7edd\u63a5\u6536\uff0c\u53ea\u6709\u5728\u804a\u5929\u5ba4\u4e2d\u624d\u4f1a\u63a5\u6536\u5230\u5176\u4ed6\u73a9\u5bb6\u7684\u8bf4\u8bdd\u3002");

					addAndActivate(dialog);
					break;
				}
				
				// Same return path to the menu as on the PK page.
				if(optionList.getSelectedId() == 3) {
					area.removeScreen(this, true);
					area.replaceScreen(new ToggleScreen(600));
				}
			} else if(message.code == 20) {
				removeChild(dialog);
				update();
			}
			break;			
		case 702: // 交易开关
			if(message.code == 11) {
				removeChild(optionList);
				removeChild(dialog);
				mainPanel = createCenteredBox(140, 80);
				dialog = new PagedText(mainPanel, true, true, LayoutTable.layoutCapV);
				dialog.setMode(1);
				dialog.eventCode = 20;
				// The trade toggle has no precondition and sends buildSetMode with 1 or 0, with no
				// position.
				if(optionList.getSelectedId() == 1) {
					if(!getPreferences().acceptTrades) {
						getPreferences().acceptTrades = true;
						getNetwork().send(PacketBuilder.buildSetMode(1));
						dialog.setText("\u4ea4\u6613\u5f00\u5173\u5df2\u88ab\u6253\u5f00\u3002");
					} else {
						if(getPreferences().acceptTrades) {
							getPreferences().acceptTrades = false;
							getNetwork().send(PacketBuilder.buildSetMode(0));
						}
						dialog.setText("\u4ea4\u6613\u5f00\u5173\u5df2\u5173\u95ed\u3002");
					}
					addAndActivate(dialog);
					break;
				}
				
				if(optionList.getSelectedId() == 2) {
					mainPanel = createCenteredBox(160, 160);
					dialog = new PagedText(mainPanel, true, true, LayoutTable.layoutCapW);
					dialog.setMode(1);
					dialog.eventCode = 20;
					dialog.setText("\u62d2\u7edd\u4ea4\u6613\u540e\u4efb\u4f55\u5176\u4ed6\u7528\u6237\u90fd\u4e0d\u80fd\u5bf9\u60a8\u8fdb\u884c\u4ea4\u6613\uff0c\u76f4\u5230\u60a8\u9009\u62e9\u63a5\u53d7\u4ea4\u6613\u4e3a\u6b62\u3002\u4e00\u822c\u60c5\u51b5\u4e0b\uff0c\u5efa\u8bae\u60a8\u9009\u62e9\u63a5\u53d7\u4ea4\u6613\u3002");

					addAndActivate(dialog);
					break;
				}

				// Same return path to the menu as the other pages.
				if(optionList.getSelectedId() == 3) {
					area.removeScreen(this, true);
					area.replaceScreen(new ToggleScreen(600));
				}
			} else if(message.code == 20) {
				removeChild(dialog);
				update();
			}
			break;
		case 803: // 名片设置
			if(message.code == 11) {
				removeChild(optionList);
				removeChild(dialog);
				mainPanel = createCenteredBox(140, 80);
				dialog = new PagedText(mainPanel, true, true, LayoutTable.layoutCapV);
				dialog.setMode(1);
				dialog.eventCode = 20;
				// The card-swap toggle has no precondition and sends buildSetChannel with 1 or 0.
				if(optionList.getSelectedId() == 1) {
					if(!getPreferences().acceptCardSwap) {
						getPreferences().acceptCardSwap = true;
						getNetwork().send(PacketBuilder.buildSetChannel(1));
						dialog.setText("\u597d\u53cb\u5f00\u5173\u5df2\u88ab\u6253\u5f00\u3002");
					} else {
						if(getPreferences().acceptCardSwap) {
							getPreferences().acceptCardSwap = false;
							getNetwork().send(PacketBuilder.buildSetChannel(0));
						}
						
						dialog.setText("\u597d\u53cb\u5f00\u5173\u5df2\u5173\u95ed\u3002");
					}
					addAndActivate(dialog);
					break;
				}
				
				if(optionList.getSelectedId() == 2) {
					mainPanel = createCenteredBox(160, 160);
					dialog = new PagedText(mainPanel, true, true, LayoutTable.layoutCapW);
					dialog.setMode(1);
					dialog.eventCode = 20;
					dialog.setText("\u60a8\u53ef\u4ee5\u901a\u8fc7\u597d\u53cb\u540d\u7247\u7cfb\u7edf\u4fdd\u6301\u60a8\u4e0e\u597d\u53cb\u7684\u8054\u7cfb\uff0c\u9009\u62e9\u201c\u63a5\u53d7\u201d\u540e\uff0c\u5176\u4ed6\u7528\u6237\u624d\u80fd\u4e0e\u4f60\u4ea4\u6362\u540d\u7247\uff0c\u9009\u62e9\u201c\u62d2\u7edd\u201d\u540e\u5176\u4ed6\u7528\u6237\u4e0d\u80fd\u518d\u4e0e\u4f60\u4ea4\u6362\u540d\u7247\u3002");

					addAndActivate(dialog);
					break;
				}
				
				// Same return path to the menu as the other pages.
				if(optionList.getSelectedId() == 3) {
					area.removeScreen(this, true);
					area.replaceScreen(new ToggleScreen(600));
				}
			} else if(message.code == 20) {
				removeChild(dialog);
				update();
			}
			break;
		}
		} catch(Exception e) {
			// Printing the stack trace is the only handling; nothing done earlier in the branch is
			// rolled back.
			e.printStackTrace();
		}
	}
}
