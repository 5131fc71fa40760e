// Water fragment shader (GLSL ES 1.00): the background, looked up where the vertex shader bent it.
precision mediump float;
uniform sampler2D u_image;
varying vec2 v_texCoord;

void main()
{
    gl_FragColor = texture2D(u_image, v_texCoord);
}
