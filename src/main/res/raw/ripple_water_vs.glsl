// Water grid vertex shader (GLSL ES 1.00).
// a_position: grid point, x and y in 0..1 (row 0 at the top of the screen), z = 0.
// a_normal: x and y hold the water's slopes at that point, z = 0.
// u_ratio: viewScale / aspect, 1 on the longer screen side, more on the shorter.
attribute vec3 a_position;
attribute vec3 a_normal;
uniform vec2 u_ratio;
varying vec2 v_texCoord;

void main()
{
    // The square grid spans the longer screen side, centred; screen y grows downward, clip y upward.
    vec2 clip = (a_position.xy * 2.0 - 1.0) * u_ratio;
    gl_Position = vec4(clip.x, -clip.y, 0.0, 1.0);

    // The slopes shift the lookup so the ripples bend the background. The bitmap was flipped
    // vertically before upload, so the top of the image is at t = 1.
    vec2 bent = a_position.xy + a_normal.xy * 0.5;
    v_texCoord = vec2(bent.x, 1.0 - bent.y);
}
