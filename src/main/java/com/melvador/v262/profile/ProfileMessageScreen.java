/*
 * Shows a wrapped failure message under a title, with a Back button that returns to the screen it
 * was opened from.
 */
package com.melvador.v262.profile;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.util.FormattedCharSequence;

final class ProfileMessageScreen extends Screen {
    private final Screen parent; private final String message;
    ProfileMessageScreen(Screen parent, String message) {super(ProfileUi.text("Profile switch failed")); this.parent=parent; this.message=message;}
    @Override protected void init(){addRenderableWidget(ProfileUi.button(width/2-75,height-36,150,18,"Back",false,button->onClose()));}
    @Override public void onClose(){minecraft.gui.setScreen(parent);}
    @Override public void extractRenderState(GuiGraphicsExtractor graphics,int mouseX,int mouseY,float delta){
        // Wraps to at most 460 pixels, keeping 16 on each side on narrow windows.
        super.extractRenderState(graphics,mouseX,mouseY,delta); List<FormattedCharSequence> lines=ProfileUi.wrap(font,message,Math.min(460,width-32),ProfileUi.BODY);
        // Centers the 11-pixel lines vertically, never above 35: four lines on a 240-high screen
        // start at 100, with the title 24 above.
        int top=Math.max(35,height/2-lines.size()*5); ProfileUi.centered(graphics,font,title.getString(),width/2f,top-24,ProfileUi.TITLE,0xffffffff);
        for(int i=0;i<lines.size();i++) ProfileUi.draw(graphics,font,lines.get(i),(width-font.width(lines.get(i))*ProfileUi.BODY)/2f,top+i*11,ProfileUi.BODY,0xffd5d8de);
    }
}
